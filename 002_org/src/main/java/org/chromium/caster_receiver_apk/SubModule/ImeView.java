/*
 * Slides an input hint overlay up into place and back down, 250 ms each way. The constructor
 * inflates the hint layout into the given parent and keeps the inner view invisible. showView and
 * hideView flip mIsShowing, ignore a request for the state already set, and start the matching
 * animation. The listeners load the hint image and reveal the view as the slide-in starts, then
 * hide the view and unload the image after the slide-out ends.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.seldanix.process_utils.ImageResourceManager;

import com.seldanix.service_client.ImeReceiverPin;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.TvMainActivity;

public class ImeView implements ImeReceiverPin.ImeViewControl {
  private static final String TAG = "ImeHintView";

  private TvMainActivity mActivity;
  private LinearLayout mImeHintView;
  private TranslateAnimation mShowAnimation;
  private TranslateAnimation mHideAnimation;

  /**
   * Changes as soon as an animation starts, so isShowing reports the target state even while the
   * slide is still running.
   */
  private boolean mIsShowing = false;

  private class ShowAnimationListener implements AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
      // The image is loaded only for the time the hint is shown; HideAnimationListener unloads it
      // again.
      FrameLayout hint_image_frame =
              (FrameLayout) mImeHintView.findViewById(R.id.ime_input_hint_image);
      ImageResourceManager.getInstance()
              .loadImage(hint_image_frame, R.drawable.ime_input_on_phone);
      mImeHintView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
  };

  private class HideAnimationListener implements AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
      // A TranslateAnimation without fillAfter leaves the view back at its laid-out position when
      // it ends, so it is made invisible here to keep it off screen.
      mImeHintView.setVisibility(View.INVISIBLE);

      FrameLayout hint_image_frame =
              (FrameLayout) mImeHintView.findViewById(R.id.ime_input_hint_image);
      ImageResourceManager.getInstance().unloadImage(hint_image_frame);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
  };

  @Override
  public void showView() {
    if (mIsShowing) {
      Log.i(TAG, "showView(): already show");
      return;
    }
    Log.i(TAG, "showView()");
    mIsShowing = true;
    mImeHintView.startAnimation(mShowAnimation);
  }

  @Override
  public void hideView() {
    if (!mIsShowing) {
      Log.i(TAG, "hideView(): already hide");
      return;
    }
    Log.i(TAG, "hideView()");
    mIsShowing = false;
    // Hiding during the slide-in replaces that animation with the slide-out.
    mImeHintView.startAnimation(mHideAnimation);
  }

  @Override
  public boolean isShowing() {
    return mIsShowing;
  }

  public ImeView(TvMainActivity activity, FrameLayout parent_view) {
    mActivity = activity;

    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    // Inflated with no root, so the view's size comes from the MATCH_PARENT params passed to
    // addView.
    FrameLayout bg_view = (FrameLayout) FrameLayout.inflate(mActivity, R.layout.ime_input_hint, null);
    parent_view.addView(bg_view, params);
    mImeHintView = (LinearLayout) bg_view.findViewById(R.id.ime_input_hint);
    mImeHintView.setVisibility(View.INVISIBLE);

    initShowHideAnimation();
  }

  private void initShowHideAnimation() {
    // Y moves from 1.0 to 0.0 of the view's own height. For example, a 200 px tall hint starts 200
    // px below its place and rises into it.
    mShowAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f);
    mShowAnimation.setDuration(250);
    mShowAnimation.setAnimationListener(new ShowAnimationListener());

    mHideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f);
    mHideAnimation.setDuration(250);
    mHideAnimation.setAnimationListener(new HideAnimationListener());
  }
}
