/*
 * Delivers a single location result to JavaScript callbacks registered by the page. Once the
 * network is connected, the constructor obtains the BaiduLoc instance and starts locating. Each
 * result is escaped, posted to the main thread and passed to every registered listener through the
 * content view, after which the listener list is emptied. A later addJSListener call that adds the
 * first listener to an empty list starts locating again.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.os.Handler;
import android.os.Looper;

import cn.seldanix.baidulocation.BaiduLoc;
import cn.seldanix.process_utils.NetConnectionHelper;

import java.util.ArrayList;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;

public class BaiduLocHelper {
    private static final String TAG = "BaiduLocHelper";
    private ContentViewProxy mContentViewProxy;
    private ArrayList<String> mJsListeners = new ArrayList<String>();
    private static TvMainActivity mTvMainActivity = null;
    private BaiduLoc mBaiduLoc = null;
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public BaiduLocHelper(TvMainActivity main_activity) {
        mTvMainActivity = main_activity;

        NetConnectionHelper.callWhenNetworkConnected(new Runnable() {
            @Override
            public void run() {
                mBaiduLoc = BaiduLoc.getInstance(mTvMainActivity.getActualActivity());
                mBaiduLoc.startLocating_Java(mJsCallback);            	
            }
        });
    }

    public void setContentViewProxy(ContentViewProxy content_view) {
        mContentViewProxy = content_view;
    }

    /**
     * Listeners are JavaScript function names. A name already in the list is ignored, so one
     * result calls each function at most once.
     */
    public void addJSListener(String listener) {
    	// Ignore added listener.
        for (int i = 0; i < mJsListeners.size(); ++i) {
            if (mJsListeners.get(i).equals(listener)) return;
        }

        mJsListeners.add(listener);

        // Restarts only when this is the first pending listener and the locator exists. If the
        // network callback has not run yet, its own start call covers listeners added before it.
        if (mBaiduLoc != null && mJsListeners.size() == 1) {
        	mBaiduLoc.startLocating_Java(mJsCallback);
        }
    }

    private JsCallback mJsCallback = new JsCallback();
    class JsCallback implements BaiduLoc.BaiduLocCallBack {
        public void BaiduLocMessage(final String baiduLocMessage) {
            // escape for embedding in a single-quoted JS string literal
            final String escaped_message = baiduLocMessage.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r");
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mJsListeners.size(); ++i) {
                        mContentViewProxy.evaluateJavaScript(mJsListeners.get(i) + "('" + escaped_message + "')");
                    }
                    // Clearing the list makes listeners one-shot: a page must call addJSListener
                    // again to get the next result.
                    mJsListeners.clear();
                }
            });
        }
    }

}
