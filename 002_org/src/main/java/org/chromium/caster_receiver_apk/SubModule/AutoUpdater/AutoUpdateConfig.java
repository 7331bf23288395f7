/*
 * Holds process-wide auto-update settings, and builds and caches the two update-info URLs that
 * come from a discovery lookup. initial must run before any URL getter, because the getters read
 * the stored context, product group and proxy. Each getter builds a subtype from the stored debug
 * type, a version check and the product group. It asks discovery once and keeps the answer until
 * the matching setter clears it.
 */
package org.chromium.caster_receiver_apk.SubModule.AutoUpdater;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateDiscoveryUtils;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;

import org.chromium.content.browser.ContentViewProxy;

public class AutoUpdateConfig {
	private static final String TAG = "AutoUpdater";
	private static AutoUpdateConfig mConfig = null;
	private AutoUpdateConfig(){}
	
	private Context mContext = null;
	private String mProductGroup = null;
	private ContentViewProxy mContentViewProxy = null;
	private String mApkUpdatePackageInfoUrl = null;
	private String mDiffUpdateRelatedInfoUrl = null;
	
	
	/**
	 * Creates the single instance lazily with a double check, so the lock is taken only while
	 * mConfig is still null.
	 */
	public static AutoUpdateConfig getInstance() { 
        if (mConfig == null) { 
            synchronized (AutoUpdateBaseInfo.class) { 
                if (mConfig == null) { 
                	mConfig = new AutoUpdateConfig(); 
                } 
            } 
        } 
        return mConfig; 
    } 
	
	public void initial(Context context,String product_group,ContentViewProxy content_view_proxy)
	{
		
		mContext = context;
		mProductGroup = product_group;
		mContentViewProxy = content_view_proxy;
	}
	
	/**
	 * The result is cached in mApkUpdatePackageInfoUrl until setApkUpdateDebugType resets it.
	 * Example: with no stored debug type the subtype is "release"; an SDK at or above the stored
	 * minimum makes it "release-49"; product group "g" then gives "g-release-49" for category
	 * apk-upgrade.
	 */
	public String getApkUpdateVersionInfoUrl()
	{
		if(mApkUpdatePackageInfoUrl != null)
		{
			return mApkUpdatePackageInfoUrl;
		}
		String subtype =  getApkUpdateDebugType();
		
		int normal_buildsdk = DyLoadConstants.getMinNormalBuildSDK(mContext);

		if ((Build.VERSION.SDK_INT) >= normal_buildsdk) { 
			subtype += "-49";
		}
		
		if(mProductGroup != null && !mProductGroup.isEmpty()){
			subtype = mProductGroup + "-" + subtype;
		}
		
		mApkUpdatePackageInfoUrl = getUrlFromDiscovery("apk-upgrade", (subtype));
		Log.d(TAG,"getApkUpdateVersionInfoUrl: "+mApkUpdatePackageInfoUrl);
		return mApkUpdatePackageInfoUrl;
	}

	/**
	 * A stored debug URL takes priority over discovery and is cached as it is. Otherwise the
	 * subtype is built as for the APK URL, but the suffix depends on the Chromium level being
	 * above 39 instead of the SDK level.
	 */
	public String getDiffUpdateRelatedInfoUrl()
	{
		if(mDiffUpdateRelatedInfoUrl != null)
		{
			return mDiffUpdateRelatedInfoUrl;
		}
		String debug_url = getDiffUpdateDebugUrl();
		if(debug_url != null)// for debug 
		{
			mDiffUpdateRelatedInfoUrl = debug_url;
			return mDiffUpdateRelatedInfoUrl;
		}
		
		String subtype =  getDiffUpdateDebugType();
		
		if (DyLoadConstants.getChromiumLevel(mContext) > 39) 
			subtype += "-49";
		
		if(mProductGroup != null&&!mProductGroup.isEmpty()){
			subtype = mProductGroup + "-"+ subtype;
		}
		mDiffUpdateRelatedInfoUrl = getUrlFromDiscovery("diff-upgrade", subtype);
		Log.d(TAG,"getDiffUpdateRelatedInfoUrl: "+mDiffUpdateRelatedInfoUrl);
		return mDiffUpdateRelatedInfoUrl;
	}
	
	/**
	 * Falls back to "release" when nothing is stored, so the subtype used in URL building is never
	 * null.
	 */
	public String getApkUpdateDebugType()
	{
		String subtype =  AutoUpdateBaseInfo.getApkUpdateDebugType(mContext);		
		if(subtype == null){
			subtype = "release";
		}
		return subtype;
	}
	
	/**
	 * Clears the cached APK URL so the next getter call rebuilds it with the new type.
	 */
	public void setApkUpdateDebugType(String debug_type)
	{
		AutoUpdateBaseInfo.setApkUpdateDebugType(mContext,debug_type);
		mApkUpdatePackageInfoUrl = null;
	}
	
	public String getDiffUpdateDebugUrl()
	{
		return AutoUpdateBaseInfo.getDiffUpdateDebugUrl(mContext);
	}
	
	/**
	 * Clears the cached diff URL so a changed or removed debug URL takes effect on the next call.
	 */
	public void setDiffUpdateDebugUrl(String debug_url)
	{
		AutoUpdateBaseInfo.setDiffUpdateDebugUrl(mContext,debug_url);
		mDiffUpdateRelatedInfoUrl = null;
	}
	
	public String getDiffUpdateDebugType()
	{
		String subtype =  AutoUpdateBaseInfo.getDiffUpdateDebugType(mContext);
		if(subtype == null){
			subtype = "release";
		}
		return subtype;
	}
	
	public void setDiffUpdateDebugType(String debug_type)
	{
		AutoUpdateBaseInfo.setDiffUpdateDebugType(mContext,debug_type);
		mDiffUpdateRelatedInfoUrl = null;
	}
	
	public String getAutoUpdateCacheDir(Context context)
	{
		return AutoUpdateBaseInfo.getAutoUpdateCacheDir(context);
	}
	
	public int getChromiumLevel()
	{
		return DyLoadConstants.getChromiumLevel(mContext);
	}
	
	public void setMinNormalBuildSDK(int sdkver)
	{
		DyLoadConstants.setMinNormalBuildSDK(mContext,sdkver);
	}
	
	public int getMinNormalBuildSDK()
	{
		return DyLoadConstants.getMinNormalBuildSDK(mContext);
	}	
	
	/**
	 * Uses the current uptime as a one-off key, asks the proxy for a matching token, and passes
	 * both with the category and subtype to discovery. Throws NullPointerException if initial was
	 * not called with a proxy.
	 */
	private String getUrlFromDiscovery(String category,String subtype)
	{
		String key = String.valueOf(SystemClock.elapsedRealtime());
		String token = mContentViewProxy.getParserToken(key);
		
		return AutoUpdateDiscoveryUtils.getUrlFromDiscovery(key, token, category, subtype);
	}
}
