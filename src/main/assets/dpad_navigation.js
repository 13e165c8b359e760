// D-pad navigation for pages that have no remote handler of their own. MainActivity injects this
// script and calls window.__ipearRemote.handle('up'|'down'|'left'|'right'|'enter') for each remote
// key, and window.__ipearRemote.focusInitial() when a TV page finishes loading.
(function () {
    if (window.__ipearRemote && typeof window.__ipearRemote.handle === 'function') return;

    var FOCUSABLE = 'a[href], button, input, select, textarea, [tabindex]';

    function isVisible(el) {
        var rect = el.getBoundingClientRect();
        var style = window.getComputedStyle(el);
        return rect.width > 0 && rect.height > 0 && style.visibility !== 'hidden'
            && !el.disabled && el.getAttribute('tabindex') !== '-1';
    }

    function focusables() {
        return Array.prototype.filter.call(document.querySelectorAll(FOCUSABLE), isVisible);
    }

    function hasFocus() {
        var el = document.activeElement;
        return el && el !== document.body && el !== document.documentElement;
    }

    function focusElement(el) {
        el.focus();
        el.scrollIntoView({block: 'nearest', inline: 'nearest'});
    }

    function focusInitial() {
        if (hasFocus()) return;
        var all = focusables();
        if (all.length) focusElement(all[0]);
    }

    function center(el) {
        var rect = el.getBoundingClientRect();
        return {x: rect.left + rect.width / 2, y: rect.top + rect.height / 2};
    }

    // The nearest element whose centre lies ahead in the direction, off-axis distance weighed double.
    function move(direction) {
        if (!hasFocus()) {
            focusInitial();
            return;
        }
        var current = document.activeElement;
        var from = center(current);
        var best = null;
        var bestScore = Infinity;
        focusables().forEach(function (el) {
            if (el === current) return;
            var to = center(el);
            var dx = to.x - from.x;
            var dy = to.y - from.y;
            var ahead = direction === 'left' ? -dx : direction === 'right' ? dx
                : direction === 'up' ? -dy : dy;
            var aside = direction === 'left' || direction === 'right' ? dy : dx;
            if (ahead <= 0) return;
            var score = ahead + 2 * Math.abs(aside);
            if (score < bestScore) {
                bestScore = score;
                best = el;
            }
        });
        if (best) focusElement(best);
    }

    window.__ipearRemote = {
        handle: function (direction) {
            if (direction === 'enter') {
                if (hasFocus()) document.activeElement.click();
                return;
            }
            move(direction);
        },
        focusInitial: focusInitial
    };
})();
