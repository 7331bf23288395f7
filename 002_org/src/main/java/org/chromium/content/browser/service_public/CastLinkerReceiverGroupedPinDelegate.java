/*
 * Starts unattached, because the base class gets a null pair id; the pin joins a dispatcher only
 * once setIpcChannelIndex supplies an index.
 */
package org.chromium.content.browser.service_public;

import android.content.Context;

/**
 * A pin of a group (e.g. "GB"): its pair id is the group id plus the channel index the service
 * gives the client (MessengerClient.registerInternalMessageReceiver), so several clients can hold
 * the same group.
 */
public class CastLinkerReceiverGroupedPinDelegate extends CastLinkerReceiverPinDelegate {
    private String mGroupPairId;

    public CastLinkerReceiverGroupedPinDelegate(Context ctx, String group_pair_id) {
        super(ctx, null);
        mGroupPairId = group_pair_id;
    }

    public void setIpcChannelIndex(int channel_idx) {
        // Detaching first keeps the dispatcher from holding this pin under its old id. Example:
        // group "GB" with index 2 gives pair id "GB2".
        detachFromDispatcher();
        mPairId = mGroupPairId + channel_idx;
        attachToDispatcher();
    }
}
