/*
 * Lets a web page ask a MoretvVideoParser to resolve a video URL, then hands the result back by
 * running a named JavaScript callback. Each request is stored in cb_map before the parser starts.
 * notifyParseResult finds the record with the reported URL, or the oldest record when no URL comes
 * back, runs its success or error callback through ContentViewProxy, and removes it. The parser is
 * created only once the network is up. The constructor checks connectivity; otherwise a
 * connectivity broadcast receiver creates the parser and then unregisters itself. Separate flags
 * track the page's moretv iframe state and its request to exit.
 */
package org.chromium.caster_receiver_apk.SubModule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.seldanix.moretvadapter.MoretvVideoParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreTvHelper implements MoretvVideoParser.ParseResultCallback{
    private static final String TAG = "MoreTvHelper";
    private TvMainActivity mTvMainActivity;
    private MNetworkChangeReceiver mNetReceiver;
    private MoretvVideoParser mVideoParser;
    /**
     * Pending requests, oldest first. A record leaves only when a result for it arrives, so
     * requests the parser never answers stay here.
     */
    private ArrayList<parse_callback_map> cb_map = new ArrayList<parse_callback_map>();
    Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Used when the caller gives no error callback. It is always called with no arguments.
     */
    private final static String mParseErrorCallback = "iframe_page_cast_.contentWindow.playErrorCallback";
    // Where the page shows moretv, as the page reports it; the keys follow it (MoreTvKeyDispatcher)
    private boolean mIsMoretvActive = false;
    private boolean mIsMoretvInMainIframeActive = false;
    private boolean mIsOnRequestExiting = false;
    private class MNetworkChangeReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent){
            //TODO: check usability of tvMainActivity
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // Only a connected network builds the parser. It goes through the activity's module
            // lookup instead of calling this instance directly.
            if(info != null && info.isConnected()){
                mTvMainActivity.quickGet(MoreTvHelper.class).InitMoretvParser();
            }
            Log.i(TAG, "network connected and moretvinitialized");
        }
    }
    private class parse_callback_map{
        public String url;
        public String callback_;
        public String err_callback_;
        /**
         * When true, the callback gets the whole result JSON instead of just preferredUrl.
         */
        public boolean needMoreinfo;
    }
    public MoreTvHelper(TvMainActivity tvMainActivity){
        mTvMainActivity = tvMainActivity;
        // The receiver is registered before the check. If the network is already up,
        // InitMoretvParser unregisters it right away.
        registerStatusReceiver();
        ConnectivityManager manager = (ConnectivityManager)tvMainActivity.
                getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if(info != null && info.isConnected()){
            InitMoretvParser();
        }
    }
    public void setMoretvActiveStatus(boolean in_moretv_iframe, boolean in_main_iframe) {
        mIsMoretvActive = in_moretv_iframe;
        mIsMoretvInMainIframeActive = in_main_iframe;
        // Each status report from the page cancels a pending exit request.
        mIsOnRequestExiting = false;
    }
    public boolean isMoretvActive() {
        return mIsMoretvActive;
    }
    public boolean isMoretvInMainIframeActive() {
        return mIsMoretvInMainIframeActive;
    }
    // The moretv page asks to be left; the next BACK leaves it instead of sending ESC
    public void requestExiting() {
        mIsOnRequestExiting = true;
    }
    public boolean isOnRequestExiting() {
        return mIsOnRequestExiting;
    }
    public void fullFillExitingRequest() {
        mIsOnRequestExiting = false;
    }
    public void exitMoretvIframe() {
        mIsMoretvActive = false;
        // Hides the iframe through its inline style and returns focus through the UtilsHelper
        // module. The main-iframe flag is left as it is.
        mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(
                "(function(){iframe_moretv_.style.display='none';})()");
        mTvMainActivity.getModule("UtilsHelper", SystemJsDelegate.class).requestFocusOnIframe();
    }
    public void registerStatusReceiver() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetReceiver = new MNetworkChangeReceiver();
        mTvMainActivity.getActualActivity().registerReceiver(mNetReceiver, iFilter);
    }
    public void unregisterStatusReceiver(){
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that isn't
        // registered, so this must run only while mNetReceiver is registered.
        mTvMainActivity.getActualActivity().unregisterReceiver(mNetReceiver);
        mNetReceiver = null;
    }
    public void InitMoretvParser(){
        // Each call builds a new parser and replaces the old one.
        initVideoParser();
        unregisterStatusReceiver();
        Log.i(TAG, "initVideoParser called");
    }
    public void parseVideo(String url, boolean needCrack, String callback){
        Log.i(TAG, "parse for: " + url);
        String cb_function = null;
        // Without a parser the request is dropped: no record is stored and no callback runs.
        if(mVideoParser != null) {
            // A null or empty callback still queues a record. Its result uses up the record, but
            // no JavaScript runs.
            if(callback != null && !callback.isEmpty())
                cb_function = callback;
            else Log.e(TAG, "parseVideo: callback not found");
            final parse_callback_map now_map = new parse_callback_map();
            now_map.url = url;
            now_map.callback_ = cb_function;
            now_map.err_callback_ = mParseErrorCallback;
            now_map.needMoreinfo = false;
            // The record is stored before parsing starts, so a result reported during parseVideo
            // can still find it.
            cb_map.add(now_map);
            mVideoParser.parseVideo(url, needCrack);
        }
    }
    /*try to add an input for error callback function name*/
    public void parseVideo2(String url, boolean needCrack, String callback, String callback_err){
        String cb_function = null;
        String err = mParseErrorCallback;
        if(mVideoParser != null){
            if(callback != null && !callback.isEmpty())
                cb_function = callback;
            else Log.e(TAG, "parseVideo2: callback not found");
            // The custom error callback is used only if it is non-empty; otherwise the default one
            // is kept.
            if(callback_err != null && !callback_err.isEmpty())
                err = callback_err;
            final parse_callback_map now_map = new parse_callback_map();
            now_map.url = url;
            now_map.callback_ = cb_function;
            now_map.err_callback_ = err;
            now_map.needMoreinfo = false;
            cb_map.add(now_map);
            mVideoParser.parseVideo(url, needCrack);
        }
    }
    public String getHttpAgentUrlWithHeader(String urlStr, HashMap<String,String> headerMap){
        // Unlike the parse methods, this method and setTargetDefinition don't check for a parser,
        // so InitMoretvParser must have run first.
        return mVideoParser.getHttpAgentUrlWithHeader(urlStr, headerMap);
    }
    public void setTargetDefinition(String def){
        mVideoParser.setTargetDefinition(def);
    }
    public void parseVideoInfo(String url, boolean needCrack, String callback){
        String cb_function = null;
        if(mVideoParser != null){
            if(callback != null && !callback.isEmpty())
                cb_function = callback;
            else Log.e(TAG, "parseVideoInfo: callback not found");
            final parse_callback_map now_map = new parse_callback_map();
            now_map.url = url;
            now_map.callback_ = cb_function;
            now_map.err_callback_ = mParseErrorCallback;
            // Same as parseVideo except for this flag, which sends the full result to the
            // callback.
            now_map.needMoreinfo = true;
            cb_map.add(now_map);
            mVideoParser.parseVideo(url, needCrack);
        }
    }
    /*try to add an input for error callback function name*/
    public void parseVideoInfo2(String url, boolean needCrack, String callback, String callback_err){
        String cb_function = null;
        String err = mParseErrorCallback;
        if(mVideoParser != null){
            if(callback != null && !callback.isEmpty())
                cb_function = callback;
            else Log.e(TAG, "parseVideoInfo2: callback not found");
            if(callback_err != null && !callback_err.isEmpty())
                err = callback_err;
            final parse_callback_map now_map = new parse_callback_map();
            now_map.url = url;
            now_map.callback_ = cb_function;
            now_map.err_callback_ = err;
            now_map.needMoreinfo = true;
            cb_map.add(now_map);
            mVideoParser.parseVideo(url, needCrack);
        }
    }
    private void initVideoParser(){
        // This helper receives results through notifyParseResult.
        mVideoParser = new MoretvVideoParser(mTvMainActivity.getActualActivity(), this);
    }
    // Escapes a value so it can be placed inside a single-quoted JavaScript string literal.
    private static String escapeJsString(String value){
        if(value == null)
            return null;
        // Backslashes are doubled first, so the ones added for later characters aren't doubled
        // again; it's becomes it\'s. U+2028 and U+2029 are escaped because JavaScript treats them
        // as line breaks inside a string.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
    }
    @Override
    public void notifyParseResult(boolean success,
                                         final String html_url,
                                         final String result) {
        Log.i(TAG, "parsed result for html url: " + html_url);
        String url_result = "";
        // If the result isn't valid JSON or has no preferredUrl, url_result stays empty and the
        // callback gets the full result instead.
        try {
            JSONObject js_json = new JSONObject(result);
            url_result = js_json.getString("preferredUrl");
        }catch (JSONException e){
            e.printStackTrace();
        }
        if(success){
            if(html_url != null){
                for(int i = 0; i < cb_map.size(); ++ i){
                    // Matches when the reported URL is the request URL; the first such record
                    // wins, so duplicate URLs are served oldest first.
                    if(html_url.equals(cb_map.get(i).url)) {
                        if(cb_map.get(i).callback_ != null) {
                            // With needMoreinfo false and a preferredUrl present, the callback
                            // gets just that URL. Otherwise it gets the whole result string,
                            // escaped.
                            if(!cb_map.get(i).needMoreinfo && url_result != null && !url_result.isEmpty()) {
                                this.mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(
                                        cb_map.get(i).callback_ + "('" + escapeJsString(url_result) + "')");
                            }
                            else {
                                this.mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(
                                        cb_map.get(i).callback_ + "('" + escapeJsString(result) + "')");
                            }
                        }
                        // The record is removed even if it had no callback. Returning here means
                        // each result serves only one record.
                        cb_map.remove(i);
                        return;
                    }
                }
            }else {
                // Without a URL the result is credited to the oldest pending request.
                if(cb_map.size() > 0 && cb_map.get(0).callback_ != null) {
                    if (!cb_map.get(0).needMoreinfo && url_result != null && !url_result.isEmpty())
                        this.mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(
                                cb_map.get(0).callback_ + "('" + escapeJsString(url_result) + "')");
                    else
                        this.mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(
                                cb_map.get(0).callback_ + "('" + escapeJsString(result) + "')");
                }
                if(cb_map.size() > 0)
                    cb_map.remove(0);
            }
        }else {
            // On failure the result text is ignored and the error callback runs with no arguments.
            // If no record matches the URL, nothing runs and cb_map is unchanged.
            if(html_url != null) {
                for (int i = 0; i < cb_map.size(); ++i) {
                    if (html_url.equals(cb_map.get(i).url)) {
                        if(cb_map.get(i).err_callback_ != null)
                            this.mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(
                                    cb_map.get(i).err_callback_ + "()");
                        cb_map.remove(i);
                        return;
                    }
                }
            }else {
                if(cb_map.size() > 0 && cb_map.get(0).err_callback_ != null)
                    this.mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(
                            cb_map.get(0).err_callback_ + "()");
                if(cb_map.size() > 0)
                    cb_map.remove(0);
            }
        }

    }
}
