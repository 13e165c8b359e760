/*
 * Gives the player screen typed access to the views of the activity_player layout: the playback
 * surface, the top bar, the bottom control buttons, the settings panel and the error and retry
 * views. The inflate overloads build the tree and pass its root to bind. bind looks each view up
 * by id, casts it and either builds the binding or throws for the first id it cannot find. The
 * fields are final and set once, so the object is a fixed map from names to views for the life of
 * that tree.
 */
package shop.grupoipear.ipearflix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import shop.grupoipear.ipearflix.R;

public final class ActivityPlayerBinding implements ViewBinding {
   /**
    * The root of the inflated tree, handed out by getRoot; playerRoot holds this same view.
    */
   private final FrameLayout rootView;

   public final Button aspectButton;

   public final Button audioButton;

   public final Button backButton;

   public final LinearLayout bottomControlsBar;

   public final Button channelsButton;

   public final TextView errorText;

   public final TextView liveHint;

   /**
    * Filled by casting the root, not by a child lookup, so it is the same view as getRoot returns.
    */
   public final FrameLayout playerRoot;

   public final PlayerView playerView;

   public final Button qualityButton;

   public final Button retryButton;

   public final LinearLayout settingsOptions;

   public final LinearLayout settingsPanel;

   public final TextView settingsPanelTitle;

   public final Button subtitleButton;

   public final TextView titleText;

   public final LinearLayout topBar;

   /**
    * Only bind calls this, after each argument has been checked for null.
    */
   private ActivityPlayerBinding(
          FrameLayout rootView,
          Button aspectButton,
          Button audioButton,
          Button backButton,
          LinearLayout bottomControlsBar,
          Button channelsButton,
          TextView errorText,
          TextView liveHint,
          FrameLayout playerRoot,
          PlayerView playerView,
          Button qualityButton,
          Button retryButton,
          LinearLayout settingsOptions,
          LinearLayout settingsPanel,
          TextView settingsPanelTitle,
          Button subtitleButton,
          TextView titleText,
          LinearLayout topBar) {
    this.rootView = rootView;
    this.aspectButton = aspectButton;
    this.audioButton = audioButton;
    this.backButton = backButton;
    this.bottomControlsBar = bottomControlsBar;
    this.channelsButton = channelsButton;
    this.errorText = errorText;
    this.liveHint = liveHint;
    this.playerRoot = playerRoot;
    this.playerView = playerView;
    this.qualityButton = qualityButton;
    this.retryButton = retryButton;
    this.settingsOptions = settingsOptions;
    this.settingsPanel = settingsPanel;
    this.settingsPanelTitle = settingsPanelTitle;
    this.subtitleButton = subtitleButton;
    this.titleText = titleText;
    this.topBar = topBar;
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form with no parent: the root is neither attached nor given parent layout params.
   */
  public static ActivityPlayerBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivityPlayerBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root, while a non-null parent still
    // supplies layout params; attaching happens only in the branch below.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    // A true flag with a null parent makes addView throw a NullPointerException, so callers pass a
    // real parent whenever they ask to attach.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * All bound views are required; the first one missing ends the lookup, and no partial binding is
   * returned.
   */
  public static ActivityPlayerBinding bind(View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from any check below jumps past the return straight to the error path after this
    // block.
    missingId: {
      // id is written before each lookup so that it names the failed view when the block is left
      // early.
      id = R.id.aspectButton;
      // A view found under this id but of another class raises a ClassCastException here rather
      // than the missing-id error.
      Button aspectButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (aspectButton == null) {
        break missingId;
      }

      id = R.id.audioButton;
      Button audioButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (audioButton == null) {
        break missingId;
      }

      id = R.id.backButton;
      Button backButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.bottomControlsBar;
      LinearLayout bottomControlsBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (bottomControlsBar == null) {
        break missingId;
      }

      id = R.id.channelsButton;
      Button channelsButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (channelsButton == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.liveHint;
      TextView liveHint = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (liveHint == null) {
        break missingId;
      }

      // This cast requires the root to be a FrameLayout and throws a ClassCastException otherwise.
      FrameLayout playerRoot = (FrameLayout) rootView;

      id = R.id.playerView;
      PlayerView playerView = (PlayerView) ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.qualityButton;
      Button qualityButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (qualityButton == null) {
        break missingId;
      }

      id = R.id.retryButton;
      Button retryButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.settingsOptions;
      LinearLayout settingsOptions = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (settingsOptions == null) {
        break missingId;
      }

      id = R.id.settingsPanel;
      LinearLayout settingsPanel = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (settingsPanel == null) {
        break missingId;
      }

      id = R.id.settingsPanelTitle;
      TextView settingsPanelTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (settingsPanelTitle == null) {
        break missingId;
      }

      id = R.id.subtitleButton;
      Button subtitleButton = (Button) ViewBindings.findChildViewById(rootView, id);
      if (subtitleButton == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // rootView and playerRoot receive the same root, cast twice.
      return new ActivityPlayerBinding((FrameLayout) rootView, aspectButton, audioButton,
          backButton, bottomControlsBar, channelsButton, errorText, liveHint, playerRoot,
          playerView, qualityButton, retryButton, settingsOptions, settingsPanel,
          settingsPanelTitle, subtitleButton, titleText, topBar);
    }
    // Example: if every view up to settingsPanel is found and settingsPanelTitle is not, id holds
    // R.id.settingsPanelTitle, and the message names it as package:id/settingsPanelTitle.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
