/*
 * Routes MENU and BACK keys to an embedded web page whenever the helper reports one of its two
 * embedded pages active, and returns false for every key otherwise. For MENU, it injects
 * JavaScript that sets the keyCode on a prepared keyup or keydown event object in the active
 * iframe and dispatches that event on the iframe's body. On key-up it also moves focus back to
 * that iframe. For BACK on key-up, it either feeds a synthetic ESC press and release through the
 * keyboard dispatcher or, once an exit request is pending, completes that request. The boolean
 * result tells the keyboard dispatcher whether the key was consumed.
 */
package org.chromium.caster_receiver_apk.InputModule;

import android.util.Log;
import android.view.KeyEvent;

import org.chromium.caster_receiver_apk.SubModule.MoreTvHelper;
import org.chromium.caster_receiver_apk.SubModule.SystemJsDelegate;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;

/**
 * Key processor for KeyboardDispatcher that uses the activity to look up modules and the
 * dispatcher to inject synthetic keys.
 */
public class MoreTvKeyDispatcher implements KeyboardDispatcher.KeyProcessor
{
  private final static String TAG = "MoreTvKeyDispatcher";
  private KeyboardDispatcher mKeyboardDispatcher;
  private TvMainActivity mTvMainActivity;

  @Override
  public boolean onKeyEvent(int key_code, int key_action, KeyEvent event) {

    boolean consumed = false;

    // If no MoreTvHelper is registered under this name, the key passes through unconsumed before
    // quickGet is ever called.
    if ( !mTvMainActivity.hasModule("ThirdPartyHelper", MoreTvHelper.class) )
    {
      return false;
    }

    MoreTvHelper moretv_helper
      = mTvMainActivity.quickGet(MoreTvHelper.class);

    // Process as MoreTv key event ONLY when moretv actived
    if ( !moretv_helper.isMoretvActive()
      && !moretv_helper.isMoretvInMainIframeActive() )
      return false;

    // Only MENU and BACK are handled; any other key code falls out of the switch with consumed
    // still false.
    switch ( key_code )
    {
      case KeyEvent.KEYCODE_MENU:
      {
        // Any action other than ACTION_UP, including ACTION_DOWN, takes the keydown branch below.
        if ( key_action == KeyEvent.ACTION_UP )
        {
          // Simulate KEYUP Event
          if ( moretv_helper.isMoretvActive() )
          {
            // The key code is concatenated into the script, so for MENU the page receives keyCode
            // 82. The script relies on iframe_moretv_ and its keyupEvt object already existing in
            // the page.
            mTvMainActivity.quickGet(ContentViewProxy.class)
              .evaluateJavaScript(
                "(function(){"
                + "iframe_moretv_.contentWindow.keyupEvt.keyCode = " + key_code + ";"
                + "iframe_moretv_.contentDocument.body.dispatchEvent(iframe_moretv_.contentWindow.keyupEvt);"
                + "})()"
              );
            // Note.
            // request focus on moretv IFRAME.
            mTvMainActivity.getModule("UtilsHelper", SystemJsDelegate.class)
              .requestFocusOnMoretvIframe();

            // end iframe_moretv_ if ( key_action == KeyEvent.ACTION_UP )
          }
          else
          if ( moretv_helper.isMoretvInMainIframeActive() )
          {
            // Same injection aimed at iframe_page_cast_. This runs only when isMoretvActive is
            // false, so the moretv iframe wins if both flags are set.
            mTvMainActivity.quickGet(ContentViewProxy.class)
              .evaluateJavaScript(
                "(function(){"
                + "iframe_page_cast_.contentWindow.keyupEvt.keyCode = " + key_code + ";"
                + "iframe_page_cast_.contentDocument.body.dispatchEvent(iframe_page_cast_.contentWindow.keyupEvt);"
                + "})()"
              );
            // Note.
            // request focus on the main IFRAME.
            mTvMainActivity.getModule("UtilsHelper", SystemJsDelegate.class)
              .requestFocusOnIframe();

            // end iframe_page_cast_ if ( key_action == KeyEvent.ACTION_UP )
          }

          // end KEYCODE_MENU if ( key_action == KeyEvent.ACTION_UP )
        }
        else
        {
          // Simulate KEYDOWN Event
          if ( moretv_helper.isMoretvActive() )
          {
            // Keydown counterpart; focus is requested only on key-up, not here.
            mTvMainActivity.quickGet(ContentViewProxy.class)
              .evaluateJavaScript(
                "(function(){"
                + "iframe_moretv_.contentWindow.keydownEvt.keyCode = " + key_code + ";"
                + "iframe_moretv_.contentDocument.body.dispatchEvent(iframe_moretv_.contentWindow.keydownEvt);"
                + "})()"
              );

            // end iframe_moretv_ if ( key_action != KeyEvent.ACTION_UP )
          }
          else
          if ( moretv_helper.isMoretvInMainIframeActive() )
          {
            mTvMainActivity.quickGet(ContentViewProxy.class)
              .evaluateJavaScript(
                "(function(){"
                + "iframe_page_cast_.contentWindow.keydownEvt.keyCode = " + key_code + ";"
                + "iframe_page_cast_.contentDocument.body.dispatchEvent(iframe_page_cast_.contentWindow.keydownEvt);"
                + "})()"
              );

            // end iframe_page_cast_ if ( key_action != KeyEvent.ACTION_UP )
          }

          // end KEYCODE_MENU if ( key_action != KeyEvent.ACTION_UP )
        }

        // The guard above ensures one of the two branches ran, so MENU is always consumed once
        // this point is reached.
        consumed = true;

        // end KEYCODE_MENU case
      } break;

      case KeyEvent.KEYCODE_BACK:
      {
        // BACK key-down and other actions fall through with consumed false; only key-up acts.
        if ( key_action == KeyEvent.ACTION_UP )
        {
          if ( moretv_helper.isMoretvActive() )
          {
            // With no exit request pending, ESC is injected so the page can handle its own exit.
            if ( !moretv_helper.isOnRequestExiting() )
            {
              Log.i(TAG, "dbg: simulated moretv esc key");

              // Note: use simulated ESC key
              // when on moretv page to exit the page.
              KeyEvent key_event_esc_down
                = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE);
              // Down is sent before up so the receiver sees a complete press.
              mKeyboardDispatcher.simulateKeyEvent(key_event_esc_down);

              KeyEvent key_event_esc_up
                = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE);
              mKeyboardDispatcher.simulateKeyEvent(key_event_esc_up);

              consumed = true;
            }
            else
            {
              Log.i(TAG, "dbg: simulated back key to exit moretv");

              // With an exit request pending, the iframe is closed first and the request is then
              // marked fulfilled.
              moretv_helper.exitMoretvIframe();
              moretv_helper.fullFillExitingRequest();

              consumed = true;
            }
          }
          else
          if ( moretv_helper.isMoretvInMainIframeActive() )
          {
            if ( !moretv_helper.isOnRequestExiting() )
            {
              // Note: use simulated ESC key
              // when on moretv page to exit the page.
              KeyEvent key_event_esc_down
                = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE);
              mKeyboardDispatcher.simulateKeyEvent(key_event_esc_down);

              KeyEvent key_event_esc_up
                = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE);
              mKeyboardDispatcher.simulateKeyEvent(key_event_esc_up);

              consumed = true;
            }
            else
            {
              // BACK stays unconsumed here so other processors can handle it, but the pending
              // request is still cleared below.
              Log.i(TAG, "dbg: do nothing to back key for moretv");

              // Note: the back key is not consumed here.
              moretv_helper.fullFillExitingRequest();
            }
          }

          // end KEYCODE_BACK if ( key_action == KeyEvent.ACTION_UP )
        }
      } break; // BACK
    }

    return consumed;
  }

  /**
   * Only stores both collaborators; onKeyEvent dereferences the activity, so it must not be null.
   */
  public MoreTvKeyDispatcher(TvMainActivity activity, KeyboardDispatcher keyboard_dispatcher) {
    mTvMainActivity = activity;
    mKeyboardDispatcher = keyboard_dispatcher;
  }
}
