/*
 * A single static slot for the whole process: getProcessor returns null until setProcessor runs,
 * and each later call replaces the previous processor.
 */
package cn.seldanix.dyload_common.control_manager;

/**
 * Holds the processor that the core side installs, for the other sides to post to.
 */
public class SeldaNixCoreCtrlMgr {
    private static ControlManagerProcessor mProcessor = null;

    public static void setProcessor(ControlManagerProcessor processor) {
        mProcessor = processor;
    }

    public static ControlManagerProcessor getProcessor() {
        return mProcessor;
    }
}
