/*
 * Turns a video page address into a JSON description of its playable streams by handing the
 * address to the SDK's VideoCrackImp and reshaping the answer that comes back through
 * IParseCallback. parseVideo queues each address in mParsingUrls before calling parser, and
 * handleParseEvent polls the oldest one for every event. Each parser call must therefore be
 * answered by exactly one event, or later answers are paired with the wrong htmlUrl. A successful
 * answer goes through packResult, which fills five fixed stream slots and picks preferredUrl;
 * anything else becomes an errCode object. Every outcome, including the no-crack pass-through,
 * reaches the callback through notifyResult on the main thread.
 */
package com.seldanix.moretvadapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quadarix.middleware.IParseCallback;
import com.quadarix.middleware.VideoCrackImp;
import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.imps.HttpAgentProxy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses video page addresses with the MoreTV SDK. A result is a JSON object with the request's
 * "htmlUrl", "preferredUrl", "header", "mediatype", "headtime", "tailtime" and the streams
 * "st", "sd", "hd", "xd", "bd" ({"bitrate","duration","url"}); an error is {"htmlUrl","errCode"}.
 */
public class MoretvVideoParser {
    private static final String TAG = "MoretvVideoParser";
    private static final String SO_FOLDER = "moretv_lib";
    private static final String[] DEFINITIONS = {"st", "sd", "hd", "xd", "bd"};

    public interface ParseResultCallback {
        void notifyParseResult(boolean success, String htmlUrl, String result);
    }

    private ParseResultCallback mCallback;
    private VideoCrackImp mVideoCrackImp;
    // Results reach the callback on the main thread, where it runs page JavaScript.
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    // The SDK answers its requests in order without naming them: the oldest address here is the
    // one each answer belongs to.
    private final LinkedList<String> mParsingUrls = new LinkedList<String>();
    private String mTargetDefinition = null;

    public MoretvVideoParser(Context context, ParseResultCallback callback) {
        mCallback = callback;
        // Context.getDir creates the private folder if it is missing and returns its path, so
        // SoFileExtractor gets a real folder before the SDK object is created and initialized.
        SoFileExtractor.ensureSoLibraryFile(context,
                context.getDir(SO_FOLDER, Context.MODE_PRIVATE).getPath());
        mVideoCrackImp = new VideoCrackImp();
        mVideoCrackImp.init(context);
        // The callback may arrive on the SDK's own thread, which is why handleParseEvent touches
        // the queue under a lock and hands results to the main thread.
        mVideoCrackImp.setCallback(new IParseCallback() {
            @Override
            public void onParseEvent(int event, MediaInfo mediaInfo, int error) {
                handleParseEvent(event, mediaInfo, error);
            }
        });
    }

    // needCrack为false时不解析，直接把播放地址交给客户端
    public void parseVideo(String playUrl, boolean needCrack) {
        // A null or empty address is only logged, so the callback never hears about it.
        if (playUrl == null || playUrl.isEmpty()) {
            Log.e(TAG, "parseVideo error playUrl is empty or null");
            return;
        }
        // The address is queued before parser is called, so an answer arriving quickly on another
        // thread already finds it; in the opposite order, poll could return null or an older
        // address.
        if (needCrack) {
            synchronized (mParsingUrls) {
                mParsingUrls.add(playUrl);
            }
            mVideoCrackImp.parser(playUrl, System.currentTimeMillis());
        } else {
            JSONObject result = new JSONObject();
            try {
                result.put("htmlUrl", playUrl);
                result.put("preferredUrl", playUrl);
            } catch (JSONException e) {
                Log.e(TAG, "parseVideo(): JSON error");
            }
            notifyResult(true, playUrl, result.toString());
        }
    }

    /**
     * The SDK's forwarding agent address that fetches urlStr with the headers; urlStr itself when
     * the agent does not start.
     */
    public String getHttpAgentUrlWithHeader(String urlStr, HashMap<String, String> headerMap) {
        String agent_url = HttpAgentProxy.startAgent(urlStr, headerMap);
        if (agent_url == null || agent_url.isEmpty()) {
            Log.i(TAG, "getHttpAgentUrlWithHeader(): no agent, original url kept");
            return urlStr;
        }
        return agent_url;
    }

    /**
     * The stream ("st", "sd", "hd", "xd" or "bd") that later results give as preferredUrl when
     * they have it.
     */
    public void setTargetDefinition(String def) {
        // Lowercasing lets "HD" match the "hd" slot; null or a name outside DEFINITIONS, such as
        // "4k", fails packResult's check and leaves the first stream as preferredUrl.
        mTargetDefinition = (def == null) ? null : def.toLowerCase();
    }

    private void handleParseEvent(int event, MediaInfo mediaInfo, int error) {
        String html_url;
        synchronized (mParsingUrls) {
            // An event with nothing queued gets a null html_url, which is then passed on to the
            // result and the callback.
            html_url = mParsingUrls.poll();
        }
        String err_code = String.valueOf(error);
        // Only event 0 can succeed; any other event whose error is not -1 becomes a failure
        // carrying the SDK's error number.
        if (event == 0) {
            // An event 0 without any streams is also reported as a failure, with errCode
            // "nullpointer" in place of the SDK's error value.
            if (mediaInfo != null && mediaInfo.getuInfos() != null && !mediaInfo.getuInfos().isEmpty()) {
                try {
                    notifyResult(true, html_url, packResult(html_url, mediaInfo).toString());
                    // Returning here ensures that one event produces at most one notification.
                    return;
                } catch (JSONException e) {
                    // A packing failure falls through to the "nullpointer" error result below.
                    Log.e(TAG, "handleParseEvent(): packing result failed");
                }
            }
            Log.e(TAG, "handleParseEvent(): error in video parse result");
            err_code = "nullpointer";
        } else if (error == -1) {
            // Error code -1 is logged but never forwarded to the client.
            Log.e(TAG, "handleParseEvent(): video parse error=-1 for " + html_url);
            // The queue entry was already polled, so later answers still pair with the right
            // addresses even though this one is dropped.
            return;
        }
        // For event 1 with error 2 the callback gets success false and
        // {"htmlUrl":<address>,"errCode":"2"}.
        JSONObject result = new JSONObject();
        try {
            result.put("htmlUrl", html_url);
            result.put("errCode", err_code);
        } catch (JSONException e) {
            Log.e(TAG, "handleParseEvent(): JSON error");
        }
        notifyResult(false, html_url, result.toString());
    }

    private JSONObject packResult(String html_url, MediaInfo mediaInfo) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("htmlUrl", html_url);
        MediaInfo.MInfo minfo = mediaInfo.getmInfo();
        // A missing header becomes an empty map, so "header" is always an object; the same map is
        // later given to the forwarding agent.
        HashMap<String, String> header = (minfo != null && minfo.getHeader() != null)
                ? minfo.getHeader() : new HashMap<String, String>();
        result.put("header", new JSONObject(header));
        result.put("mediatype", (minfo != null && minfo.getMediaType() != null) ? minfo.getMediaType() : "");
        // Head and tail times are taken only when exactly two entries exist.
        boolean has_times = mediaInfo.gethInfos() != null && mediaInfo.gethInfos().size() == 2;
        // Two entries with times 90 and 3000 give headtime "90" and tailtime "3000"; one or three
        // entries give "0" for both.
        result.put("headtime", has_times ? String.valueOf(mediaInfo.gethInfos().get(0).getTime()) : "0");
        result.put("tailtime", has_times ? String.valueOf(mediaInfo.gethInfos().get(1).getTime()) : "0");
        // Every slot is created with empty strings first, so clients can always read all five
        // keys, and the getJSONObject calls below cannot miss.
        for (String def : DEFINITIONS) {
            JSONObject stream = new JSONObject();
            stream.put("bitrate", "");
            stream.put("duration", "");
            stream.put("url", "");
            result.put(def, stream);
        }
        // A later stream of the same type overwrites an earlier one; unknown types are ignored.
        for (MediaInfo.UInfo uinfo : mediaInfo.getuInfos()) {
            // A bit type of "SD" fills the "sd" slot; a null type becomes "" and is skipped.
            String def = uinfo.getBitType() == null ? "" : uinfo.getBitType().toLowerCase();
            if (Arrays.asList(DEFINITIONS).contains(def)) {
                JSONObject stream = result.getJSONObject(def);
                stream.put("bitrate", String.valueOf(uinfo.getBitrate()));
                stream.put("duration", String.valueOf(uinfo.getDuration()));
                stream.put("url", uinfo.getUrl());
            }
        }
        // The first stream is the default even when its type is not one of the five slots;
        // handleParseEvent guarantees the list is non-empty.
        String preferred = mediaInfo.getuInfos().get(0).getUrl();
        // With the target "hd" and an empty hd url, the first stream stays preferred.
        if (Arrays.asList(DEFINITIONS).contains(mTargetDefinition)
                && !result.getJSONObject(mTargetDefinition).getString("url").isEmpty()) {
            preferred = result.getJSONObject(mTargetDefinition).getString("url");
        }
        // 判断是否开启HTTP转发功能
        if (minfo != null && minfo.isUseAgent()) {
            // The agent wraps the already chosen address using the stream header; when no agent
            // starts, the address is kept unchanged.
            preferred = getHttpAgentUrlWithHeader(preferred, header);
        }
        result.put("preferredUrl", preferred);
        return result;
    }

    private void notifyResult(final boolean success, final String html_url, final String result) {
        // Posting defers the callback, so it runs on the main thread after the current call
        // returns, even for the pass-through path.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.notifyParseResult(success, html_url, result);
            }
        });
    }
}
