/*
 * Builds the JSON that describes the local core dex, for comparison with the service's copy. The
 * constructor fixes the dex path under the app's data folder, creates that folder and reads the
 * info once. readLibInfo starts from default values and overwrites them from the zip's
 * lib_info.json and, when asked, the file's MD5. overrideLibInfo replaces the cached JSON after a
 * copy without reading the file again.
 */
package com.seldanix.service_client;

import android.content.Context;
import android.util.Log;

import cn.seldanix.process_utils.MathProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Info of the local SDK-core dex, /data/data/<package>/dex/seldanix_sdk_core_client.dex (the path ServiceSdkUpdater updates): a dex
 * container (zip) that carries its own "lib_info.json" {"VersionName","VersionCode"}; LibFileMD5 is
 * the MD5 of the whole file. No file (or no info in it) reads as version code 0, so the service's
 * copy wins the sync.
 */
public class LocalDexLibInfo
{
	private final static String TAG = "LocalDexLibInfo";
	public final static int LIB_TYPE_SDK_CORE = 2;

	private String mLibPath;
	private String mLibInfoJson;

	//lib_type: LIB_TYPE_SDK_CORE; with_md5: 1 to put the file's MD5 into the info (for the dex sync)
	public LocalDexLibInfo(Context ctx, int lib_type, int with_md5)
	{
		if(lib_type != LIB_TYPE_SDK_CORE)
		{
			Log.e(TAG, "LocalDexLibInfo(): unknown lib type="+ lib_type);
		}
		mLibPath = "/data/data/"+ ctx.getPackageName() +"/dex/seldanix_sdk_core_client.dex";
		new File(mLibPath).getParentFile().mkdirs();
		// Read once; later changes to the file show only through overrideLibInfo.
		mLibInfoJson = readLibInfo(new File(mLibPath), with_md5 == 1).toString();
	}

	public static JSONObject readLibInfo(File lib_file, boolean with_md5)
	{
		JSONObject info = new JSONObject();
		try
		{
			// Defaults go in first, so a missing file, a missing entry or a failure partway still
			// yields all three keys. VersionCode is kept as a string.
			info.put("VersionName", "0.0.0.0");
			info.put("VersionCode", "0");
			info.put("LibFileMD5", "0");
			if(!lib_file.exists()) return info;

			ZipFile zip = new ZipFile(lib_file);
			try
			{
				ZipEntry entry = zip.getEntry("lib_info.json");
				if(entry != null)
				{
					InputStream is = zip.getInputStream(entry);
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int n;
					while((n = is.read(buf)) != -1) os.write(buf, 0, n);
					is.close();
					JSONObject file_info = new JSONObject(os.toString("UTF-8"));
					// getString throws on a missing key, and the catch then returns what is set so
					// far. A VersionName already copied stays, while VersionCode keeps its
					// default.
					info.put("VersionName", file_info.getString("VersionName"));
					info.put("VersionCode", file_info.getString("VersionCode"));
				}
			}
			finally
			{
				zip.close();
			}
			// The MD5 is computed only when asked for, and even without a lib_info.json entry. A
			// failure above skips it, leaving it at its default.
			if(with_md5)
			{
				info.put("LibFileMD5", MathProxy.getFileMd5(lib_file.getAbsolutePath()));
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "readLibInfo(): can't read "+ lib_file +", "+ e);
		}
		return info;
	}

	public String getLibInfoJson()
	{
		return mLibInfoJson;
	}

	//after the service's dex is copied here, its info stands for the local one
	public void overrideLibInfo(String lib_info_json)
	{
		try
		{
			// Parsed only to reject malformed text; the string itself is stored as given.
			new JSONObject(lib_info_json);
			mLibInfoJson = lib_info_json;
		}
		catch(JSONException e)
		{
			Log.e(TAG, "overrideLibInfo(): JSON error");
		}
	}

	public String getLibPath()
	{
		return mLibPath;
	}
}
