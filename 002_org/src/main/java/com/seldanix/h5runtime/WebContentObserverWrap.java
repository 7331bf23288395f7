/*
 * Gives a tab's load observer empty defaults, so a subclass overrides only the callbacks it uses.
 */
package com.seldanix.h5runtime;

/**
 * Observes a tab's page loads; a subclass overrides what it needs.
 */
public class WebContentObserverWrap {

    public void didStartProvisionalLoadForFrame(long frameId, long parentFrameId,
            boolean isMainFrame, String validatedUrl, boolean isErrorPage, boolean isIframeSrcdoc) {
    }
}
