/*
 * Builds a dialog's whole view tree in code rather than from a layout. A vertical LinearLayout
 * holds an optional title, the message and a horizontal row of two equal-width buttons, and it
 * becomes the content of a title-less Dialog with a transparent window background. Each button
 * forwards clicks to its DialogInterface listener with the dialog and the matching which code.
 * getButton hands the buttons back so callers can focus or relabel them. CreateDialog does not
 * show the dialog; the caller calls show().
 */
package cn.seldanix.customDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A two-button dialog for the TV: an optional title, the message, and the positive and negative
 * buttons in a row. A button calls its listener with the dialog and BUTTON_POSITIVE/NEGATIVE.
 */
public class CustomDialog extends Dialog {
    private static final String TAG = "CustomDialog";
    private Button mPositiveButton;
    private Button mNegativeButton;

    private CustomDialog(Context context) {
        super(context);
        // Must run before setContentView, which CreateDialog calls later, because requesting a
        // window feature after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static Dialog CreateDialog(Context context, String title, String message,
            String positive_text, String negative_text,
            DialogInterface.OnClickListener positive_listener,
            DialogInterface.OnClickListener negative_listener) {
        final CustomDialog dialog = new CustomDialog(context);
        // 24 dp in pixels, e.g. 48 px on a density 2.0 screen. The title gets half of it below
        // itself, and the button row gets all of it above.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));

        // A null title adds no view, so the message sits directly under the top padding.
        if (title != null) {
            TextView title_view = new TextView(context);
            title_view.setText(title);
            title_view.setTextColor(Color.WHITE);
            title_view.setTextSize(24);
            title_view.setPadding(0, 0, 0, padding / 2);
            root.addView(title_view);
        }
        TextView message_view = new TextView(context);
        message_view.setText(message);
        message_view.setTextColor(Color.WHITE);
        message_view.setTextSize(20);
        root.addView(message_view);

        LinearLayout button_row = new LinearLayout(context);
        button_row.setOrientation(LinearLayout.HORIZONTAL);
        button_row.setGravity(Gravity.CENTER);
        button_row.setPadding(0, padding, 0, 0);
        // The positive button is added first, so it sits on the left of the row.
        dialog.mPositiveButton = makeButton(dialog, button_row, positive_text, positive_listener, DialogInterface.BUTTON_POSITIVE);
        dialog.mNegativeButton = makeButton(dialog, button_row, negative_text, negative_listener, DialogInterface.BUTTON_NEGATIVE);
        root.addView(button_row);

        dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The transparent window background leaves the root's own color and padding as the only
        // visible frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    private static Button makeButton(final CustomDialog dialog, LinearLayout row, String text,
            final DialogInterface.OnClickListener listener, final int which) {
        Button button = new Button(dialog.getContext());
        button.setText(text);
        button.setFocusable(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes the button do nothing. The dialog is not dismissed here,
                // so a listener that wants it closed must dismiss it itself.
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
        // A width of 0 with weight 1 splits the row evenly, so both buttons get the same width
        // whatever their text.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        row.addView(button, params);
        return button;
    }

    /**
     * The button for DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; null for others.
     */
    public Button getButton(int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            return mPositiveButton;
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            return mNegativeButton;
        }
        return null;
    }
}
