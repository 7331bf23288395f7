/*
 * Looks up the app's own package with GET_META_DATA and reads one string from its manifest
 * meta-data.
 */
package com.seldanix.service_client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Reads the content's settings from the app's manifest meta-data.
 */
public class ReadXmlSettings
{
	private final static String TAG = "ReadXmlSettings";

	//meta-data SeldaNixContentId, null if the app has none
	public static String getContentId(Context ctx)
	{
		try
		{
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
				PackageManager.GET_META_DATA);
			Bundle meta_data = ai.metaData;
			// metaData is null when the manifest declares none. getString also gives null for a
			// missing key or a non-string value.
			return meta_data != null ? meta_data.getString("SeldaNixContentId") : null;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "getContentId(): NameNotFoundException");
			return null;
		}
	}
}
