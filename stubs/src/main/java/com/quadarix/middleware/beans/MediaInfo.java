/*
 * Stand-in for the MoreTV middleware SDK's parse result (com.quadarix.middleware, no registry
 * serves it). Only the members the adapter calls; the stand-in parser fills one stream.
 */
package com.quadarix.middleware.beans;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MediaInfo {
    public static class HInfo {
        private int mTime;

        public int getTime() {
            return mTime;
        }
    }

    public static class MInfo {
        private HashMap<String, String> mHeader = new HashMap<String, String>();
        private String mMediaType;

        public HashMap<String, String> getHeader() {
            return mHeader;
        }

        public String getMediaType() {
            return mMediaType;
        }

        public boolean isUseAgent() {
            return false;
        }
    }

    public static class UInfo {
        private String mBitType;
        private String mUrl;

        public String getBitType() {
            return mBitType;
        }

        public String getBitrate() {
            return "";
        }

        public String getDuration() {
            return "";
        }

        public String getUrl() {
            return mUrl;
        }
    }

    private List<HInfo> mHInfos = new ArrayList<HInfo>();
    private MInfo mMInfo = new MInfo();
    private List<UInfo> mUInfos = new ArrayList<UInfo>();

    public MediaInfo(String url, String media_type) {
        UInfo u = new UInfo();
        u.mBitType = "SD";
        u.mUrl = url;
        mUInfos.add(u);
        mMInfo.mMediaType = media_type;
    }

    public List<HInfo> gethInfos() {
        return mHInfos;
    }

    public MInfo getmInfo() {
        return mMInfo;
    }

    public List<UInfo> getuInfos() {
        return mUInfos;
    }
}
