/*
 * Wraps the views of the activity_main layout in one object, so an activity can reach each child
 * through a typed field instead of repeated id lookups. Either inflate overload builds the view
 * tree and then hands its root to bind. bind finds every required child, casts it to its field
 * type and stops at the first one it cannot find. The binding object never changes after it is
 * built and only keeps references to views owned by the inflated tree.
 */
package shop.grupoipear.ipearflix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import shop.grupoipear.ipearflix.R;

public final class ActivityMainBinding implements ViewBinding {
   /**
    * The inflated root, returned by getRoot; rootContainer below refers to this same view.
    */
   private final FrameLayout rootView;

   public final FrameLayout connectionLayer;

   public final TextView connectionMessage;

   public final Button connectionRetryButton;

   public final TextView connectionTitle;

   public final FrameLayout fullscreenContainer;

   public final ProgressBar loadingProgress;

   public final FrameLayout nativePreviewContainer;

   public final TextView nativePreviewHint;

   public final ProgressBar nativePreviewProgress;

   public final TextView nativePreviewStatus;

   public final PlayerView nativePreviewView;

   public final MediaRouteButton portraitCastButton;

   public final TextView remoteInputBadge;

   /**
    * No id lookup is made for this field, because bind fills it by casting the root itself.
    */
   public final FrameLayout rootContainer;

   public final LinearLayout splashLayer;

   public final WebView webView;

   /**
    * Private, so bind is the only way to get an instance, and it passes non-null views only.
    */
   private ActivityMainBinding(
          FrameLayout rootView,
          FrameLayout connectionLayer,
          TextView connectionMessage,
          Button connectionRetryButton,
          TextView connectionTitle,
          FrameLayout fullscreenContainer,
          ProgressBar loadingProgress,
          FrameLayout nativePreviewContainer,
          TextView nativePreviewHint,
          ProgressBar nativePreviewProgress,
          TextView nativePreviewStatus,
          PlayerView nativePreviewView,
          MediaRouteButton portraitCastButton,
          TextView remoteInputBadge,
          FrameLayout rootContainer,
          LinearLayout splashLayer,
          WebView webView) {
    this.rootView = rootView;
    this.connectionLayer = connectionLayer;
    this.connectionMessage = connectionMessage;
    this.connectionRetryButton = connectionRetryButton;
    this.connectionTitle = connectionTitle;
    this.fullscreenContainer = fullscreenContainer;
    this.loadingProgress = loadingProgress;
    this.nativePreviewContainer = nativePreviewContainer;
    this.nativePreviewHint = nativePreviewHint;
    this.nativePreviewProgress = nativePreviewProgress;
    this.nativePreviewStatus = nativePreviewStatus;
    this.nativePreviewView = nativePreviewView;
    this.portraitCastButton = portraitCastButton;
    this.remoteInputBadge = remoteInputBadge;
    this.rootContainer = rootContainer;
    this.splashLayer = splashLayer;
    this.webView = webView;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container until a caller
   * adds it somewhere.
   */
  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here, so the parent only supplies layout params, and attaching
    // is left to the explicit addView below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Every child view the layout declares is required, so a layout variant that lacks any one of
   * them fails here instead of leaving a null field.
   */
  public static ActivityMainBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this labelled block, so the one throw after it serves every
    // field.
    missingId: {
      // id is set before each lookup so that, after a break, it still holds the id that was not
      // found.
      id = R.id.connectionLayer;
      // If a view with this id exists but is not a FrameLayout, the cast throws a
      // ClassCastException instead of taking the missing-id path.
      FrameLayout connectionLayer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (connectionLayer == null) {
        break missingId;
      }

      id = R.id.connectionMessage;
      TextView connectionMessage = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (connectionMessage == null) {
        break missingId;
      }

      id = R.id.connectionRetryButton;
      Button connectionRetryButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (connectionRetryButton == null) {
        break missingId;
      }

      id = R.id.connectionTitle;
      TextView connectionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (connectionTitle == null) {
        break missingId;
      }

      id = R.id.fullscreenContainer;
      FrameLayout fullscreenContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (fullscreenContainer == null) {
        break missingId;
      }

      id = R.id.loadingProgress;
      ProgressBar loadingProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (loadingProgress == null) {
        break missingId;
      }

      id = R.id.nativePreviewContainer;
      FrameLayout nativePreviewContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (nativePreviewContainer == null) {
        break missingId;
      }

      id = R.id.nativePreviewHint;
      TextView nativePreviewHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nativePreviewHint == null) {
        break missingId;
      }

      id = R.id.nativePreviewProgress;
      ProgressBar nativePreviewProgress = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
      if (nativePreviewProgress == null) {
        break missingId;
      }

      id = R.id.nativePreviewStatus;
      TextView nativePreviewStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (nativePreviewStatus == null) {
        break missingId;
      }

      id = R.id.nativePreviewView;
      PlayerView nativePreviewView = (PlayerView) ViewBindings.findChildViewById(rootView, id);
      if (nativePreviewView == null) {
        break missingId;
      }

      id = R.id.portraitCastButton;
      MediaRouteButton portraitCastButton = (MediaRouteButton) ViewBindings.findChildViewById(rootView, id);
      if (portraitCastButton == null) {
        break missingId;
      }

      id = R.id.remoteInputBadge;
      TextView remoteInputBadge = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (remoteInputBadge == null) {
        break missingId;
      }

      // The root must itself be a FrameLayout, or this cast fails even when every child is found.
      FrameLayout rootContainer = (FrameLayout) rootView;

      id = R.id.splashLayer;
      LinearLayout splashLayer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (splashLayer == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = (WebView) ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root is cast a second time for the rootView field, so rootView and rootContainer are
      // the same view.
      return new ActivityMainBinding((FrameLayout) rootView, connectionLayer, connectionMessage,
          connectionRetryButton, connectionTitle, fullscreenContainer, loadingProgress,
          nativePreviewContainer, nativePreviewHint, nativePreviewProgress, nativePreviewStatus,
          nativePreviewView, portraitCastButton, remoteInputBadge, rootContainer, splashLayer,
          webView);
    }
    // For example, if connectionLayer is found but connectionMessage is not, id still holds
    // R.id.connectionMessage, and the message ends with a name of the form
    // package:id/connectionMessage.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
