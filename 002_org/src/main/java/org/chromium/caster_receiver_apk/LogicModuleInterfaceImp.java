/*
 * Receives queries, commands and messages from the dynamically loaded logic module. Queries and
 * commands are only logged and answered with -1. The only message acted on is the diff-update
 * status change, which is forwarded to a single static listener.
 */
package org.chromium.caster_receiver_apk;

import android.util.Log;

import cn.seldanix.logic_module.multiplets.CommonInterfaceCodeDup;

import com.talvadex.dynamicload.sample.docommon.LogicModuleInterfaceManager;

public class LogicModuleInterfaceImp implements LogicModuleInterfaceManager.LogicModuleInterface
{
    private final static String TAG = "LogicModuleInterfaceImp";

    public static interface DiffUpdateStatusListener
    {
        public void onStatusChanged(String status);
    }
    /**
     * Static, so a listener set through the static setter reaches whichever instance receives
     * messages. Each set replaces the previous listener.
     */
    private static DiffUpdateStatusListener mDiffUpdateStatusListener = null;

    public LogicModuleInterfaceImp()
    {

    }

    @Override
    public int onQuery(int querycode, StringBuffer result)
    {
        Log.e(TAG, "Unprocessed LogicModuleInterfaceImp::onQuery(" + querycode + ", " + result + ")");

        // -1 reports the query as unhandled, and result is left as it was.
        return -1;
    }

    @Override
    public int onCommand(int cmdcode, String command)
    {
        Log.e(TAG, "Unprocessed LogicModuleInterfaceImp::onCommand(" + cmdcode + ", " + command + ")");

        return -1;
    }

    @Override
    public void onMessage(final int msgcode, final String message)
    {
        Log.d(TAG, "LogicModuleInterfaceImp::onMessage(" + msgcode + ", " + message + ")");

        switch(msgcode)
        {
            case CommonInterfaceCodeDup.LOGICMODULE_MSGCODE_DiffUpdateStatusChanged:
            {
                // Status messages that arrive before any listener is set are dropped.
                if(mDiffUpdateStatusListener != null)
                {
                    mDiffUpdateStatusListener.onStatusChanged(message);
                }

                break;
            }

            default:
            {
                Log.e(TAG, "Unprocessed LogicModuleInterfaceImp::onMessage(" + msgcode + ", " + message + ")");
                break;
            }
        }
    }

    /**
     * Passing null stops forwarding.
     */
    public static void setDiffUpdateStatusListener(DiffUpdateStatusListener listener)
    {
        mDiffUpdateStatusListener = listener;
    }
}
