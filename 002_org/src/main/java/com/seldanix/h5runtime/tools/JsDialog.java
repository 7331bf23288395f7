/*
 * Shows one native AlertDialog at a time for the page and reports the pressed button, or a BACK
 * close, to the page's script as a quoted string. A new showSelectDialog() dismisses a dialog
 * still showing. Dismissing does not fire the cancel listener, so the page gets no result for the
 * replaced dialog. The result goes through the ContentViewProxy fetched from the module hub at the
 * moment of the choice.
 */
package com.seldanix.h5runtime.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import com.seldanix.h5runtime.ModuleHub;

import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONObject;

/**
 * The page's select dialog. The user's choice goes back to the page's
 * onselectdialogresult(choice): "positive", "negative", or "cancel" when closed with BACK.
 */
public class JsDialog {
    private static final String TAG = "JsDialog";

    public static final String CHOICE_POSITIVE = "positive";
    public static final String CHOICE_NEGATIVE = "negative";
    public static final String CHOICE_CANCEL = "cancel";

    private Activity mActivity;
    private ModuleHub mModuleHub;
    /**
     * The latest dialog built, kept so that the next call can close it.
     */
    private AlertDialog mDialog = null;

    public JsDialog(Activity activity, ModuleHub module_hub) {
        mActivity = activity;
        mModuleHub = module_hub;
    }

    /*
     * btn_type: "YES" OK and Cancel, "NONE" no button, else only OK. positive_str / negative_str:
     * the buttons' texts (null: the system's OK / Cancel). detail_scroll_content: when set, shown
     * scrollable under the content.
     */
    public void showSelectDialog(String title, String content, String detail_scroll_content,
            String btn_type, String positive_str, String negative_str) {
        Log.d(TAG, "showSelectDialog(): title=" + title + " btn_type=" + btn_type);
        // Only a dialog still on screen is dismissed; one already closed is simply replaced.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setMessage(content);
        if (detail_scroll_content != null) {
            ScrollView scroll_view = new ScrollView(mActivity);
            TextView detail_view = new TextView(mActivity);
            detail_view.setText(detail_scroll_content);
            scroll_view.addView(detail_view);
            // setView puts the scroll view under the message in the dialog's body.
            builder.setView(scroll_view);
        }
        // The constant comes first in equals, so a null btn_type gets the OK button only, like any
        // unknown type.
        if (!"NONE".equals(btn_type)) {
            builder.setPositiveButton(positive_str != null ? positive_str
                    : mActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onChoice(CHOICE_POSITIVE);
                }
            });
        }
        // Only "YES" adds the negative button. With "NONE" neither button is added, and only BACK
        // closes the dialog, reporting cancel.
        if ("YES".equals(btn_type)) {
            builder.setNegativeButton(negative_str != null ? negative_str
                    : mActivity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onChoice(CHOICE_NEGATIVE);
                }
            });
        }
        // Fires when the dialog is cancelled, as by BACK. Button clicks dismiss rather than
        // cancel, so each close reports exactly one choice.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onChoice(CHOICE_CANCEL);
            }
        });
        mDialog = builder.create();
        mDialog.show();
    }

    private void onChoice(String choice) {
        Log.d(TAG, "onChoice(): " + choice);
        ContentViewProxy proxy = mModuleHub.quickGet(ContentViewProxy.class);
        if (proxy != null) {
            // For example, a negative press runs onselectdialogresult("negative"). With no proxy,
            // the choice is dropped.
            proxy.evaluateJavaScript("iframe_page_cast_.contentWindow.onselectdialogresult("
                    + JSONObject.quote(choice) + ")");
        }
    }
}
