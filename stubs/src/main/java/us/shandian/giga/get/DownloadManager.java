/*
 * Stand-in for the GigaGet downloader's us.shandian.giga.get.DownloadManager (outside library, not
 * served by any registry): the members MTDownloader calls.
 */
package us.shandian.giga.get;

import java.util.Set;

public interface DownloadManager {
    /**
     * Starts downloading url into the manager's folder (or to name when it is an absolute path)
     * with the given number of threads; returns the mission's id (token), or null on failure.
     */
    String startMission(String url, String name, int threads, DownloadMission.MissionListener listener);

    void resumeMission(String id);

    void pauseMission(String id);

    /** Stops the mission and removes it, its record and its file. */
    void deleteMission(String id);

    DownloadMission getMission(String id);

    String findIdByUrl(String url);

    Set<String> getIdList();
}
