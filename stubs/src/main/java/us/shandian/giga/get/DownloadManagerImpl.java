/*
 * Stand-in for the GigaGet downloader's us.shandian.giga.get.DownloadManagerImpl (outside library,
 * not served by any registry): keeps the missions of one folder, each with a record file
 * "<id>.giga" there, so that the missions are listed again after a restart.
 */
package us.shandian.giga.get;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DownloadManagerImpl implements DownloadManager {
    private static final String TAG = "DownloadManagerImpl";

    private final Context mContext;
    private final String mLocation;
    private final Map<String, DownloadMission> mMissions = new LinkedHashMap<String, DownloadMission>();

    public DownloadManagerImpl(Context context, String location) throws IOException {
        mContext = context;
        mLocation = location;
        File dir = new File(location);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't create " + location);
        }
        File[] records = dir.listFiles();
        if (records != null) {
            for (File record : records) {
                if (record.getName().endsWith(DownloadMission.RECORD_SUFFIX)) {
                    DownloadMission mission = DownloadMission.load(record);
                    if (mission != null) {
                        mMissions.put(mission.token, mission);
                    }
                }
            }
        }
    }

    @Override
    public synchronized String startMission(String url, String name, int threads, DownloadMission.MissionListener listener) {
        String token = makeToken(url);
        if (token == null) {
            return null;
        }
        File file = new File(name);
        if (!file.isAbsolute()) {
            file = new File(mLocation, name);
        }
        DownloadMission mission = new DownloadMission(token, url, file, new File(mLocation, token + DownloadMission.RECORD_SUFFIX),
                Math.max(threads, 1));
        mission.addListener(listener);
        mMissions.put(token, mission);
        mission.start();
        return token;
    }

    @Override
    public void resumeMission(String id) {
        DownloadMission mission = getMission(id);
        if (mission != null) {
            mission.start();
        }
    }

    @Override
    public void pauseMission(String id) {
        DownloadMission mission = getMission(id);
        if (mission != null) {
            mission.pause();
        }
    }

    @Override
    public void deleteMission(String id) {
        DownloadMission mission;
        synchronized (this) {
            mission = mMissions.remove(id);
        }
        if (mission != null) {
            mission.delete();
        }
    }

    @Override
    public synchronized DownloadMission getMission(String id) {
        return mMissions.get(id);
    }

    @Override
    public synchronized String findIdByUrl(String url) {
        for (DownloadMission mission : mMissions.values()) {
            if (mission.url.equals(url)) {
                return mission.token;
            }
        }
        return null;
    }

    @Override
    public synchronized Set<String> getIdList() {
        return new LinkedHashSet<String>(mMissions.keySet());
    }

    private static String makeToken(String url) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(url.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e(TAG, "makeToken(): " + e);
            return null;
        }
    }
}
