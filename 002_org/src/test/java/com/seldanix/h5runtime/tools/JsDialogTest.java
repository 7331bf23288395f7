package com.seldanix.h5runtime.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seldanix.h5runtime.ModuleHub;

import org.chromium.content.browser.ContentViewProxy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JsDialogTest {
    private Activity mActivity;
    private WebView mWebView;
    private JsDialog mJsDialog;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mWebView = new WebView(mActivity);
        ModuleHub hub = new ModuleHub();
        hub.putModule(new ContentViewProxy(mWebView));
        mJsDialog = new JsDialog(mActivity, hub);
    }

    private AlertDialog latest() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private boolean shown(Button button) {
        return button != null && button.getVisibility() == View.VISIBLE;
    }

    private String pageGot() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mWebView).getLastEvaluatedJavascript();
    }

    @Test
    public void theChosenButtonReachesThePage() {
        // YES with the page's texts: two buttons, the choice goes to the page
        mJsDialog.showSelectDialog("Exit", "Leave the game?", null, "YES", "Leave", "Stay");
        AlertDialog dialog = latest();
        assertEquals("Leave", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Stay", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("iframe_page_cast_.contentWindow.onselectdialogresult(\"negative\")", pageGot());
        assertFalse(dialog.isShowing());

        // OK with a detail: one button, the detail scrolls
        mJsDialog.showSelectDialog("Update", "Done", "line 1\nline 2", "OK", null, null);
        dialog = latest();
        assertFalse(shown(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)));
        assertTrue(findText(dialog.getWindow().getDecorView(), "line 1\nline 2").getParent() instanceof ScrollView);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("iframe_page_cast_.contentWindow.onselectdialogresult(\"positive\")", pageGot());

        // NONE: no button; closed with BACK
        mJsDialog.showSelectDialog("Wait", "Loading", null, "NONE", null, null);
        dialog = latest();
        assertFalse(shown(dialog.getButton(AlertDialog.BUTTON_POSITIVE)));
        dialog.cancel();
        assertEquals("iframe_page_cast_.contentWindow.onselectdialogresult(\"cancel\")", pageGot());
    }

    /** The TextView showing text, or null. */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
