/*
 * Keeps a single LogicModuleInterface in a static field: setInterface replaces it or clears it
 * with null, and getInterface returns it or null.
 */
package com.talvadex.dynamicload.sample.docommon;

public class LogicModuleInterfaceManager {

    private static LogicModuleInterface mLogicModuleInterface = null;


    public interface LogicModuleInterface extends CommonInterfaceManager.CommonInterface{

    }

    public static LogicModuleInterface getInterface() {
        return mLogicModuleInterface;
    }

    public static void setInterface(LogicModuleInterface logicmodule_interface) {
        mLogicModuleInterface = logicmodule_interface;
    }
}
