/*
 * Stand-in for the browser engine's (the project's Chromium content shell fork) shell manager: it
 * holds the shell now shown. Only the members the program calls.
 */
package org.chromium.content_shell;

public class ShellManager {
    private Shell mActiveShell;

    public ShellManager() {
    }

    public Shell getActiveShell() {
        return mActiveShell;
    }

    public void setActiveShell(Shell shell) {
        mActiveShell = shell;
    }
}
