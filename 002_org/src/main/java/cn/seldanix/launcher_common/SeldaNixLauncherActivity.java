package cn.seldanix.launcher_common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;
import cn.seldanix.launcher_common.multiplets.Breakpad;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class SeldaNixLauncherActivity extends Activity {
	
	private static final String TAG = "SeldaNixLauncherActivity";
	
	/**
	 * The activity reacts to extraction results here: completion boots the dyload booter, a
	 * warning is logged, and an error shows the fatal dialog.
	 */
	private ExtractResource.Listener mExtractResourceListener = new ExtractResource.Listener() {

		@Override
		public void onComplete(String dyload_path, String booter_apkname) {
			startSeldaNixDyLoadBooter(dyload_path, booter_apkname);
		}

		@Override
		public void onWarning(int warncode) {
			Log.w(TAG, "ExtractResource Warning: warning code: " + warncode);
		}

		@Override
		public void onError(int errcode) {
			showFatalDialog(errcode);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		boolean breakpad_ret = Breakpad.enableCrashReporter(this, Breakpad.Type.seldanix_launcher);
		if (!breakpad_ret) {
			Log.w(TAG, "Enable breakpad is failed.");
		}
		
		setContentView(R.layout.activity_main);
		
		DyLoadConstants.appendTimeStampToArray("SeldaNixLauncherActivity::onCreate()", 0.0);
		
		// ? try to refactor this
		SeldaNixLauncherCtrlMgr.setProcessor(new SeldaNixLauncherCtrlMgrProcessor());
		
		/** patch **/
		String dylib_path = getDir("dyload", 0).getAbsolutePath();
		String absname = dylib_path + "/" + "dyload-booter.apk";
		
		String realpath = null;
		try {
			// The booter path may be a symlink to a versioned apk after a diff upgrade, so
			// existence is checked on the resolved target. If resolving fails, realpath stays
			// null.
			realpath = new File(absname).getCanonicalPath();
		} catch (IOException e) {
		}
		
		boolean upgraded = DyLoadConstants.checkLauncherUpgraded(this);
		Log.i(TAG, "SeldaNixLauncherActivity.onCreate() upgraded: " + upgraded);
		
		// After a launcher upgrade, or when the booter is missing, the whole dyload dir and its
		// stored info are wiped, so extraction starts from nothing.
		if (upgraded || !DiskIOUtils.isFileExist(realpath)) {
			// in launcher is upgraded or booter is not exist, reset all!!!
			Log.w(TAG, "SeldaNixLauncherActivity.onCreate() dyload-booter.apk is upgraded or not found, reset all.");
			
			String dyload_dir = getDir("dyload", 0).getAbsolutePath();
			Log.i(TAG, "SeldaNixLauncherActivity.onCreate() clear dyload dir: " + dyload_dir);
			DiskIOUtils.deleteFileOrDir(dyload_dir);
			
			DyLoadConstants.resetDyLoadInfo(this);
		}
		/** patch end **/
		checkAndClearResIfNeeded();
		
		// Stored statically so the control manager processor can reach the activity; it is never
		// cleared in onDestroy.
		mLauncherActivity = SeldaNixLauncherActivity.this;
		
		boolean force_extrace = false;
		
		// Market code 1212 always forces re-extraction, even when the files already exist.
		if (DyLoadConstants.getMarketCode(this) == DyLoadConstants.MarketCodeForDebug) {
			force_extrace = true;
		}
		
		ExtractResource.doAsync(this, force_extrace, mExtractResourceListener);
		
		Log.d(TAG, "Launcher real vername = " + DyLoadConstants.getSeldaNixCoreVerName(this));
		
		int dpi = getResources().getDisplayMetrics().densityDpi;
		Log.w(TAG, "************* dpi = " + dpi);
	}
	
	@Override
	public void onDestroy() {
		SplashScreenController.getInstance(this).closeSplashScreen();
		super.onDestroy();
	}

	private static Activity mLauncherActivity = null;
	
	public static Activity getLauncherActivity() {
		return mLauncherActivity;
	}
	
	/**
	 * Creates the optimized and shared-library dirs, applies any pending diff upgrade, then loads
	 * the booter apk through DexClassLoader and calls its bootSeldaNixCore method by reflection. A
	 * nonzero return value is shown as the fatal error code.
	 */
	private void startSeldaNixDyLoadBooter(String dyload_path, String booter_apkname) {
		
		String dyload_dir = getDir("dyload", 0).getAbsolutePath();
		
		String dyload_optdir = dyload_dir + "/" + "optimized";
		String dyload_solibdir = dyload_dir + "/" + "shared-libraries";
		
		try {
			DiskIOUtils.createDir(dyload_optdir);
			DiskIOUtils.createDir(dyload_solibdir);
			
			DiskIOUtils.chmod(dyload_dir, (0700|0050|0005));
			DiskIOUtils.chmod(dyload_optdir, (0700|0050|0005));
			// Applies mode 0755 to the dyload, optimized and shared-libraries dirs.
			DiskIOUtils.chmod(dyload_solibdir, (0700|0050|0005));
		} catch (Exception e) {
			e.printStackTrace();
			showFatalDialog(DyLoadConstants.getLauncherError(DyLoadConstants.DyLoadError_CreateDir));
			return;
		}
		
		String booter_apkpath = dyload_path + "/" + booter_apkname; // apk full path
		
		// Must run before the DexClassLoader is built, so the loader opens the swapped-in apk and
		// its optimized dex.
		checkAndReplaceDiffUpgradedPackages(booter_apkname, dyload_path, dyload_optdir);
		
		try {
			DexClassLoader loader = new DexClassLoader(booter_apkpath, dyload_optdir, null, getClassLoader());
			Class<?> ctx_class = loader.loadClass("cn.seldanix.dyload_booter.DyLoadContext");
			Constructor<?> ctx_constructor = ctx_class.getConstructor(new Class[]{
	                Context.class, AssetManager.class, Resources.class, PackageInfo.class});
			
			AssetManager asset_mgr = createAssetManager(booter_apkpath);
			Resources res = createResources(this, asset_mgr);
			PackageInfo pkg_info = getPackageInfo(this, booter_apkpath);
			
			Object ctx_instance = ctx_constructor.newInstance(this, asset_mgr, res , pkg_info);
			
			Class<?> dyload_class = loader.loadClass("cn.seldanix.dyload_booter.DyLoadBooter");
			Constructor<?> dyload_constructor = dyload_class.getConstructor(new Class[]{
	                Activity.class, Context.class});
			
			Object dyload_instance = dyload_constructor.newInstance(this, ctx_instance);
			
			// The method is looked up by name and may be non-public; its boxed Integer result is
			// unboxed, so it must not return null.
			Method boot_func = dyload_class.getDeclaredMethod("bootSeldaNixCore");
	    	boot_func.setAccessible(true);
			int ret = (Integer)boot_func.invoke(dyload_instance);
			if (ret != 0) {
				showFatalDialog(ret);
			} 
		} catch (Exception e) {
			e.printStackTrace();
			showFatalDialog(DyLoadConstants.getLauncherError(DyLoadConstants.DyLoadError_LoadBooter));
		}
	}
	
	private PackageInfo getPackageInfo(Context context, String apkpath) {
		int flags = PackageManager.GET_ACTIVITIES
				| PackageManager.GET_SERVICES
				| PackageManager.GET_META_DATA;
		return context.getPackageManager()
				.getPackageArchiveInfo(apkpath, flags);
	}
	
    private AssetManager createAssetManager(String apkpath) {
    	AssetManager manager = null;
        try {
            // Builds a bare AssetManager and adds the apk path through the hidden addAssetPath
            // method. It returns null on any failure.
            manager = AssetManager.class.newInstance();
            Method addAssetPath = manager.getClass().getMethod("addAssetPath", String.class);
            addAssetPath.invoke(manager, apkpath);
        } catch (Exception e) {
        	e.printStackTrace();
        	manager = null;
        }
        
        return manager;
    }
    
    private Resources createResources(Context context, AssetManager asset_mgr) {
    	Resources superRes = context.getResources();
    	return new Resources(asset_mgr, superRes.getDisplayMetrics(),
                superRes.getConfiguration());
    }
    
    /**
     * When the prop "qcastcore_new_diff_version" names a version whose file "<apk>.<version>"
     * exists, the booter path becomes a symlink to that file. The matching "<base>.dex.<version>"
     * in the optimized dir is renamed over the current dex. Nothing happens when the link already
     * points there.
     */
    private void checkAndReplaceDiffUpgradedPackages(String apkname, String apkdir, String optdir) {
    	String newdiff_version = DyLoadConstants.getDyLoadProp(this, "qcastcore_new_diff_version");
    	if (newdiff_version != null) {
    		String booter_apkpath = apkdir + "/" + apkname; // apk full path
    		String booter_newapkpath = booter_apkpath + "." + newdiff_version;
    		boolean newdiff_exists = DiskIOUtils.isFileExist(booter_newapkpath);
    		if (newdiff_exists) {
    			try {
					String booter_realpath = new File(booter_apkpath).getCanonicalPath();
					if (booter_realpath.equals(booter_newapkpath))
						return;
					else
						Log.i(TAG, "has new package " + booter_newapkpath + ", replace it");
					
					// A real file inside apkdir is first kept as "<apk>.bak".
					if (booter_realpath.startsWith(apkdir))
						DiskIOUtils.renameFile(booter_realpath, booter_apkpath + ".bak");
				} catch (Exception e) {
					e.printStackTrace();
				}
    			DiskIOUtils.deleteFileOrDir(booter_apkpath);
    			DiskIOUtils.createSymlink(booter_newapkpath, booter_apkpath);
    			
    			// try to replace optdex
    			String base_name = apkname.substring(0, apkname.lastIndexOf('.'));
    			String opt_absname = optdir + "/" + base_name + ".dex";
    			if (DiskIOUtils.isFileExist(opt_absname + "." + newdiff_version)) {
    				DiskIOUtils.renameFile(opt_absname + "." + newdiff_version, opt_absname);
    			}
    		}
    	}
    }
    
    /**
     * When the launcher version is above the saved version, it deletes the extracted startup image
     * and records the new version, so the image is extracted fresh. A saved version that is
     * missing counts as 0.
     */
    private void checkAndClearResIfNeeded() {
    	SharedPreferences prefs = DyLoadConstants.getDyLoadInfoPrefs(this);
		
		int saved_launcher_ver = prefs.getInt("launcher_resource_version", 0);
		int launcher_ver = DyLoadConstants.getLauncherVersion(this);
    	if (launcher_ver > saved_launcher_ver) {
    		SharedPreferences.Editor editor = prefs.edit();
    		// the resources in current package is upgraded (only this...)
    		String img_path = prefs.getString("startup_image_defpath", "");
    		if (!img_path.isEmpty() && DiskIOUtils.isFileExist(img_path)) {
    			DiskIOUtils.deleteFileOrDir(img_path);
    			editor.putString("startup_image_defpath", "");
    		}
    		
    		editor.putInt("launcher_resource_version", launcher_ver);
    		editor.apply();
    	}
    }
    
    /**
     * Closes the splash screen and shows the fatal error dialog.
     * @param errcode
     */
    private void showFatalDialog(int errcode) {
    	SplashScreenController.getInstance(this).closeSplashScreen();
    	
    	DyLoadConstants.showFatalDialog(this, getString(R.string.fatal_dialog_message) + errcode,
    			getString(R.string.fatal_dialog_exit));
    }
}
