/*
 * Keeps a single DiffUpdateInterface in a static field: setInterface replaces it, null clears it,
 * and getInterface returns the last one set, or null if none was set.
 */
package com.talvadex.dynamicload.sample.docommon;

public class DiffUpdateInterfaceManager {

    private static DiffUpdateInterface mDiffUpdateInterface = null;

    public interface DiffUpdateInterface extends CommonInterfaceManager.CommonInterface {
        void forceExitNotify();
    }

    public static DiffUpdateInterface getInterface() {
        return mDiffUpdateInterface;
    }

    public static void setInterface(DiffUpdateInterface diffupdate_interface) {
        mDiffUpdateInterface = diffupdate_interface;
    }
}
