/*
 * Fetches a version's description text from the update server without using a cache and returns it
 * to the caller as one string.
 */
package cn.seldanix.base;

import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;

/**
 * Update information kept on the update server beside the packages.
 */
public class GetUpdateInfo {
	private static final String TAG = "GetUpdateInfo";

	/**
	 * The description text of a new version, read from its description file; null when the
	 * server does not answer 200/304.
	 */
	public static String getVersionDetail(String url) throws Exception {
		Log.d(TAG, "getVersionDetail(): url=" + url);
		return HttpCommunication.getFileStringFromServerNoCache(url);
	}
}
