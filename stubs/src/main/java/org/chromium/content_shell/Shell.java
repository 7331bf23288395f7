/*
 * Stand-in for the browser engine's (the project's Chromium content shell fork) shell: one browser
 * window, here the view that shows the web content. Only the members the program calls.
 */
package org.chromium.content_shell;

import android.view.View;

public class Shell {
    private View mContentView;

    public Shell(View content_view) {
        mContentView = content_view;
    }

    public View getContentView() {
        return mContentView;
    }
}
