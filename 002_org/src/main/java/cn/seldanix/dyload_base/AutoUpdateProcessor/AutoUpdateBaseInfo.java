/*
 * Static helpers that answer configuration questions for the auto-update code, mostly by posting a
 * query code to the booter's control manager and reading "retval" from the JSON result. Several
 * getters fall back to local values from DyLoadConstants or the app cache dir when the booter
 * answer is null. Debug settings are read and written as DyLoadConstants props. Booter failures
 * never throw; they are recorded through FailedReason with code -16 and surface as null.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.launcher_common.multiplets.CtrlMgrCode;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AutoUpdateBaseInfo
{
	public static final String TAG = "dyload.autoupdate";

	/**
	 * There is no local fallback here, so this returns null whenever the booter query fails; a
	 * non-String retval would make the cast throw ClassCastException.
	 */
	public static String getDyLoadInternalPath()
	{
		return (String) queryFromBooter(CtrlMgrCode.BOOTER_QUERYCODE_GetDyLoadInternalPath);
	}

	public static String getDyLoadOptimizedPath()
	{
		return (String) queryFromBooter(CtrlMgrCode.BOOTER_QUERYCODE_GetDyLoadOptimizedPath);
	}

	public static String getSeldaNixCoreBranchName()
	{
		return (String) queryFromBooter(CtrlMgrCode.BOOTER_QUERYCODE_GetSeldaNixCoreBranchName);
	}

	public static String getSeldaNixCoreVersion(Context context)
	{
	    return DyLoadConstants.getSeldaNixCoreVersion(context);
	}

	public static String getAutoUpdateCacheDir(Context context)
	{
	    Object cachedir = queryFromBooter(CtrlMgrCode.BOOTER_QUERYCODE_GetAutoUpdateCacheDir);
	    // The fallback is the app cache dir plus "auto_update/", with a trailing slash.
	    return cachedir != null ? (String)queryFromBooter(CtrlMgrCode.BOOTER_QUERYCODE_GetAutoUpdateCacheDir) : context.getCacheDir().getAbsolutePath() + "/auto_update/";
	}

	public static String getPackageAbsolutePath(String pkgname)
	{
	    // The package name travels in the same JSON object that the booter fills with "retval".
	    JSONObject params = new JSONObject();
	    try {
	        params.put("name", pkgname);
	    } catch (JSONException e) {
	        e.printStackTrace();
	        return null;
	    }
		return (String)queryFromBooter(CtrlMgrCode.BOOTER_QUERYCODE_GetPackageAbsolutePath, params);
	}

	public static String getPackageType(Context context)
	{
		Object pkgtype = queryFromBooter(CtrlMgrCode.BOOTER_QUERYCODE_GetPackageType);
		// The booter answer must be a String. Without one, the package type comes from
		// DyLoadConstants.
		pkgtype = pkgtype != null ? (String)pkgtype : DyLoadConstants.getPackageType(context);
		return (String) pkgtype;
	}

	public static int getMarketCode(Context context)
	{
		Object mktcode = queryFromBooter(CtrlMgrCode.BOOTER_QUERYCODE_GetMarketCode);
		// The booter must return an Integer for the cast to succeed; a null answer falls back to
		// the market code from DyLoadConstants.
		return mktcode != null ? (Integer)mktcode : DyLoadConstants.getMarketCode(context);
	}

	public static String getApkUpdateDebugType(Context context)
	{
	    // The debug getters and setters each pair on one fixed prop key, so a value set here is
	    // what the matching getter returns.
	    return DyLoadConstants.getDyLoadProp(context, "apkupdate_debug_type");
	}
	
	public static void setApkUpdateDebugType(Context context, String debug_type)
	{
	    DyLoadConstants.setDyLoadProp(context, "apkupdate_debug_type", debug_type);
	}

	public static String getDiffUpdateDebugUrl(Context context)
	{
	    return DyLoadConstants.getDyLoadProp(context, "diffupdate_debug_url");
	}

	public static void setDiffUpdateDebugUrl(Context context, String debug_url)
	{
	    DyLoadConstants.setDyLoadProp(context, "diffupdate_debug_url", debug_url);
	}

	public static String getDiffUpdateDebugType(Context context)
	{
	    return DyLoadConstants.getDyLoadProp(context, "diffupdate_debug_type");
	}

	public static void setDiffUpdateDebugType(Context context, String debug_type)
	{
	    DyLoadConstants.setDyLoadProp(context, "diffupdate_debug_type", debug_type);
	}

	/**
	 * Entries without "name" get one derived from their "url" before the list is passed to
	 * syncDownload, and the caller's array is changed in place. An entry with neither key makes
	 * getString throw JSONException.
	 */
	public static int bulkDownloadSync(JSONArray info_list, String base_url, String cache_path, BulkDownload.Listener listerner) throws JSONException, InterruptedException
	{
		BulkDownload bulk_download = new BulkDownload();

		for (int idx = 0; idx < info_list.length(); ++idx)
		{
			JSONObject info = info_list.getJSONObject(idx);
			if (!info.has("name"))
			{
				final String url = info.getString("url");
				final String name = BulkDownload.convertPathToLocalName(url);
				info.put("name", name);
			}
		}

		int ret = bulk_download.syncDownload(base_url, cache_path, info_list,
				listerner);

		return ret;
	}

	/* 内部私有函数 */

	private static Object queryFromBooter(int query_code)
	{
		return queryFromBooter(query_code, null);
	}

	/**
	 * The params object doubles as the result: postQuery writes into it, so caller-supplied params
	 * come back holding "retval". A null processor, a nonzero return or an absent "retval" each
	 * record -16 and give null.
	 */
	private static Object queryFromBooter(int query_code, JSONObject params)
	{
		Object retval = null;

		ControlManagerProcessor ctrlmgr_processor = SeldaNixDyLoadBooterCtrlMgr.getProcessor();
		if (ctrlmgr_processor == null)
		{
			FailedReason.setFailedReason("AutoUpdater", -16,
					"SeldaNixDyLoadBooterCtrlMgr.getProcessor() return null.");
			return null;
		}

		JSONObject result = params != null ? params : new JSONObject();
		int ret = ctrlmgr_processor.postQuery(query_code, result);

		if (ret != 0)
		{
			FailedReason.setFailedReason("AutoUpdater", -16,
					"DyLoadBooterCtrlMgrProcessor.postQuery() return nonzero. ret=" + ret + " result:" + result.toString());
			return null;
		}

		retval = result.opt("retval");
		if (retval == null)
		{
			FailedReason.setFailedReason("AutoUpdater", -16,
					"DyLoadBooterCtrlMgrProcessor.postQuery() return value is null. result:" + result.toString());
			retval = null;
			return retval;
		}

		return retval;
	}
}
