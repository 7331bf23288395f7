/*
 * Turns a play address into commands for a player client that is reached only by reflection,
 * through a registered object and Method. init creates the parser and installs a callback.
 * parseVideo either hands the address to that parser or sends it on unparsed. On a parse result,
 * the callback builds a JSON "setUrl" or "parseError" command string and invokes the client method
 * with it. Where the media info asks for it, the URL may first be routed through a local HTTP
 * agent, which stopHttpAgent shuts down.
 */
package com.seldanix.moretvadapter;

import android.content.Context;
import android.util.Log;

import com.quadarix.middleware.IParseCallback;
import com.quadarix.middleware.VideoCrackImp;
import com.quadarix.middleware.beans.MediaInfo;
import com.quadarix.middleware.imps.HttpAgentProxy;

import java.lang.reflect.Method;
import java.util.HashMap;

public class VideoParser {
    private static final String TAG = "VideoParser";
    /**
     * Stays null until registerPlayerControlClient is called; every dispatch checks it, and
     * commands are silently dropped while it is null.
     */
    VideoCrackerControl mClient = null;
    VideoCrackImp mVideoCrackImp;
    private Context mContext;

    /**
     * Holds the target object and the method invoked on it. Each dispatch passes one String
     * argument, so the Method must accept a single String.
     */
    public class VideoCrackerControl {
        public Object instance_;
        public Method func_dispatchMoreTvPlayerControlCommand_;
    }

    /**
     * Replaces any earlier client; callers should register before parsing, or results produced in
     * the meantime are lost.
     */
    public void registerPlayerControlClient(Object instance, Method func) {
        mClient = new VideoCrackerControl();
        mClient.instance_ = instance;
        mClient.func_dispatchMoreTvPlayerControlCommand_ = func;
    }

    public VideoParser(Context context) {
        mContext = context;
    }

    /**
     * Builds a JSON fragment without the outer braces. It holds header, mediatype, headtime,
     * tailtime and one object per bit type: st, sd, hd, xd, bd. Each bit type starts as an object
     * with empty strings and is filled from the matching url entry.
     */
    private String moretvInfoPacking(MediaInfo inMediaInfo) {
        HashMap<String, String> tempHeader = new HashMap<String,String>();
        String stInfo = "\"st\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}";
        String sdInfo = "\"sd\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}";
        String hdInfo = "\"hd\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}";
        String xdInfo = "\"xd\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}";
        String bdInfo = "\"bd\":{\"bitrate\":\"\",\"duration\":\"\",\"url\":\"\"}";
        String headTimeInfo = "0";
        String tailTimeInfo = "0";

        // Head and tail times are taken only when there are exactly two entries. The first gives
        // headtime and the second tailtime; any other count yields "0" for both.
        if ((inMediaInfo.gethInfos() != null) && (inMediaInfo.gethInfos().size() == 2)) {
            headTimeInfo = Integer.toString(inMediaInfo.gethInfos().get(0).getTime());
            tailTimeInfo = Integer.toString(inMediaInfo.gethInfos().get(1).getTime());
        } else {
            headTimeInfo = "0";
            tailTimeInfo = "0";
        }
        // The header map is inserted through HashMap.toString, so the fallback single empty entry
        // appears as "{=}". A real header such as {Referer=x} is embedded as that text inside
        // quotes.
        if ((inMediaInfo.getmInfo() != null) && (inMediaInfo.getmInfo().getHeader() != null)) {
            tempHeader = inMediaInfo.getmInfo().getHeader();
        } else {
            tempHeader.put("","");
        }

        String mediaTypeInfo = "";
        if ((inMediaInfo.getmInfo() != null) && (inMediaInfo.getmInfo().getMediaType() != null)) {
            mediaTypeInfo = inMediaInfo.getmInfo().getMediaType();
        } else {
            mediaTypeInfo = "";
        }

        // Bit types are matched case-sensitively against "ST", "SD", "HD", "XD" and "BD". Other
        // types are ignored. If two entries share a type, the later one overwrites the earlier. A
        // null list or null bit type throws, which the caller catches.
        for(int i=0; i < inMediaInfo.getuInfos().size(); i++) {
            if (inMediaInfo.getuInfos().get(i).getBitType().equals("ST")) {
                stInfo = "\"st\":{\"bitrate\":\"" + inMediaInfo.getuInfos().get(i).getBitrate() + "\",\"duration\":\"" + inMediaInfo.getuInfos().get(i).getDuration() + "\",\"url\":\"" + inMediaInfo.getuInfos().get(i).getUrl()+"\"}";
            } else if (inMediaInfo.getuInfos().get(i).getBitType().equals("SD")) {
                sdInfo = "\"sd\":{\"bitrate\":\"" + inMediaInfo.getuInfos().get(i).getBitrate() + "\",\"duration\":\"" + inMediaInfo.getuInfos().get(i).getDuration() + "\",\"url\":\"" + inMediaInfo.getuInfos().get(i).getUrl()+"\"}";
            } else if (inMediaInfo.getuInfos().get(i).getBitType().equals("HD")) {
                hdInfo = "\"hd\":{\"bitrate\":\"" + inMediaInfo.getuInfos().get(i).getBitrate() + "\",\"duration\":\"" + inMediaInfo.getuInfos().get(i).getDuration() + "\",\"url\":\"" + inMediaInfo.getuInfos().get(i).getUrl()+"\"}";
            } else if (inMediaInfo.getuInfos().get(i).getBitType().equals("XD")){
                xdInfo = "\"xd\":{\"bitrate\":\"" + inMediaInfo.getuInfos().get(i).getBitrate() + "\",\"duration\":\"" + inMediaInfo.getuInfos().get(i).getDuration() + "\",\"url\":\"" + inMediaInfo.getuInfos().get(i).getUrl()+"\"}";
            } else if (inMediaInfo.getuInfos().get(i).getBitType().equals("BD")) {
                bdInfo = "\"bd\":{\"bitrate\":\"" + inMediaInfo.getuInfos().get(i).getBitrate() + "\",\"duration\":\"" + inMediaInfo.getuInfos().get(i).getDuration() + "\",\"url\":\"" + inMediaInfo.getuInfos().get(i).getUrl()+"\"}";
            }
        }
        // The caller splices this after the "url" field, so the result must start with a quoted
        // key and must not carry its own braces.
        return "\"header\":\"" + tempHeader + "\",\"mediatype\":\"" + mediaTypeInfo + "\",\"headtime\":\"" + headTimeInfo + "\",\"tailtime\":\"" + tailTimeInfo + "\"," + stInfo + "," + sdInfo + "," + hdInfo + "," + xdInfo + "," + bdInfo ;
    }

    /**
     * Must run before parseVideo with needCrack true, since mVideoCrackImp is only created here.
     */
    public void init() {
        mVideoCrackImp = new VideoCrackImp();
        mVideoCrackImp.init(mContext);
        IParseCallback parseCallback = new IParseCallback() {
            @Override
            public void onParseEvent(int event, MediaInfo mediaInfo, int error) {

                // On success a null result, null or empty url list or null first entry is reported
                // to the client as a parse error instead of throwing below.
                if ((event == 0)
                && ((mediaInfo == null) || (mediaInfo.getuInfos() == null) || mediaInfo.getuInfos().isEmpty()
                || (mediaInfo.getuInfos().get(0) == null)))
                {
                    Log.e(TAG, "zyl: error in video parse result");
                    if (mClient != null) {
                        String command = "{\"cmd\":\"parseError\",\"errCode\":\"nullpointer\"}";
                        if (mClient != null) {
                            try {
                                mClient.func_dispatchMoreTvPlayerControlCommand_.invoke(mClient.instance_, command);
                            } catch (Exception e) {
                                Log.e(TAG, "onParseEvent(): invoke client callback failed");
                            }
                        }
                    }
                    return;
                }

                // Past the guard above, event 0 is known to have at least one non-null url entry,
                // so get(0) is safe here.
                if (event == 0) {
                    Log.i(TAG, "zyl-parse ok, url size=" + mediaInfo.getuInfos().size() + ",url0=" + mediaInfo.getuInfos().get(0).getUrl());
                }
                switch (event) {
                    case 0: {
                        String command = null;

                        // 先取原始地址
                        String first_res_url = mediaInfo.getuInfos().get(0).getUrl();


                        // The fallback with all fields empty keeps the setUrl command well formed
                        // when moretvInfoPacking throws.
                        String moretvInfo = "\"header\": " + "\"\", "
                                            + "\"mediatype\": " + "\"\", "
                                            + "\"headtime\": " + "\"\", "
                                            + "\"tailtime\": " + "\"\", "
                                            + "\"st\": " + "{ "
                                            + "\"bitrate\": " + "\"\", "
                                            + "\"duration\": " + "\"\", "
                                            + "\"url\": " + "\"\" }"
                                            + ", "
                                            + "\"sd\": " + "{ "
                                            + "\"bitrate\": " + "\"\", "
                                            + "\"duration\": " + "\"\", "
                                            + "\"url\": " + "\"\" }"
                                            + ", "
                                            + "\"hd\": " + "{ "
                                            + "\"bitrate\": " + "\"\", "
                                            + "\"duration\": " + "\"\", "
                                            + "\"url\": " + "\"\" }"
                                            + ", "
                                            + "\"xd\": " + "{ "
                                            + "\"bitrate\": " + "\"\", "
                                            + "\"duration\": " + "\"\", "
                                            + "\"url\": " + "\"\" }"
                                            + ", "
                                            + "\"bd\": " + "{ "
                                            + "\"bitrate\": " + "\"\", "
                                            + "\"duration\": " + "\"\", "
                                            + "\"url\": " + "\"\" }";

                        // Any exception, for example a null bit type or a null url list, leaves
                        // the empty fallback in place rather than aborting the setUrl command.
                        try {
                            moretvInfo = moretvInfoPacking(mediaInfo);
                        } catch (Exception e) {
                            Log.e(TAG, "thl moretvInfoPacking(): packing moretv info failed");
                        }

                        // 判断是否开启HTTP转发功能
                        if (mediaInfo.getmInfo() != null && mediaInfo.getmInfo().isUseAgent()) {
                            // The agent gets the media info and the first URL and may return a
                            // local address to play instead. Only the first entry's URL is
                            // replaced; the per-bit-type URLs in moretvInfo keep their original
                            // values.
                            String new_res_url = HttpAgentProxy.startAgent(mediaInfo, first_res_url);
                            Log.i(TAG, "zyl-httpAgentProxy returns url=" + new_res_url);

                            // 启动HTTP转发服务出错，还是用原始地址
                            if(new_res_url == null || new_res_url.isEmpty())
                            {
                                // Falls back to the first entry's original URL, the same value
                                // first_res_url already held.
                                Log.i(TAG, "zyl-httpAgentProxy returns invalid url");
                                first_res_url = mediaInfo.getuInfos().get(0).getUrl();
                            }
                            else
                            {
                                first_res_url = new_res_url;
                            }
                        }

                        // Produces {"cmd":"setUrl","url":"<url>",<fragment>}. The fragment from
                        // moretvInfo supplies the remaining keys inside the same object.
                        if (mClient != null) {
                            command = "{\"cmd\":\"setUrl\",\"url\":\""
                            + first_res_url + "\"" + ","
                            + moretvInfo + "}";
                            if (mClient != null) {
                                try {
                                    mClient.func_dispatchMoreTvPlayerControlCommand_.invoke(mClient.instance_, command);
                                } catch (Exception e) {
                                    Log.e(TAG, "onParseEvent(): invoke client callback failed");
                                }
                            }
                        }
                    }
                    break;
                    case 1: {
                        Log.e(TAG, "zyl:video parse error=" + error);
                        // Error code -1 is logged but never forwarded to the client; every other
                        // code is sent as a string in errCode.
                        if ((mClient != null) && (error != -1)) {
                            String command = "{\"cmd\":\"parseError\",\"errCode\":\""
                                    + error + "\"}";
                            if (mClient != null) {
                                try {
                                    mClient.func_dispatchMoreTvPlayerControlCommand_.invoke(mClient.instance_, command);
                                } catch (Exception e) {
                                    Log.e(TAG, "onParseEvent(): invoke client callback failed");
                                }
                            }
                        }
                    }
                }
            }
        };
        mVideoCrackImp.setCallback(parseCallback);
    }

    // needCrack为false时不解析，直接把播放地址交给客户端
    public void parseVideo(String playUrl, boolean needCrack) {

        // Null or empty addresses are only logged; no command reaches the client.
        if (playUrl != null && !playUrl.isEmpty()) {
            // Parsing is handed to the parser together with the current time in milliseconds. Its
            // result arrives later through the callback set in init, not through this method.
            if (needCrack) {
                mVideoCrackImp.parser(playUrl, System.currentTimeMillis());
            } else {
                // This direct command carries only cmd and url, without the media info fields that
                // a parsed result adds.
                String command = "{\"cmd\":\"setUrl\",\"url\":\""
                        + playUrl + "\"}";
                if (mClient != null) {
                    try {
                        mClient.func_dispatchMoreTvPlayerControlCommand_.invoke(mClient.instance_, command);
                    } catch (Exception e) {
                        Log.e(TAG, "onParseEvent(): invoke client callback failed");
                    }
                }
            }
        } else {
            Log.e(TAG, "parseVideo error playUrl is empty or null");
        }
    }

    /**
     * Shuts down the HTTP agent that may have been started for an event 0 result whose media info
     * enables it.
     */
    public void stopHttpAgent()
    {
        HttpAgentProxy.stopAgent();
    }
}
