package cn.seldanix.launcher_common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.base_utils.FileUtils;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;

public class ExtractResource {
	private static final String TAG = "ExtractResource";
	
	private static final String mAssetsStartupImageDefName = "startup_image.jpg";
	
	public static interface Listener {
		public void onComplete(String dyload_path, String booter_apkname);
		public void onWarning(int warncode);
		public void onError(int errcode);
	}
	
	private static Listener mExtractResourceListener = null;
	
	/**
	 * Stores the listener in a static field, so a later call replaces the listener for any run
	 * still in progress. Extraction runs on a new thread, so listener callbacks arrive off the UI
	 * thread.
	 */
	public static void doAsync(final Context context, final boolean force_extrace, Listener listener) {
		mExtractResourceListener = listener;
		new Thread(new Runnable() {
			@Override
			public void run() {
				doSync(context, force_extrace);
			}
		}).start();
	}
	
	public static void doSync(Context context, boolean force_extrace) {

		String dylib_path = context.getDir("dyload", 0).getAbsolutePath();
		
		SharedPreferences prefs = DyLoadConstants.getDyLoadInfoPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		try {
			String path = prefs.getString("dyload_booter_apk_path", "");
			String absname = dylib_path + "/" + "dyload-booter.apk";
			
			// Re-extracts when forced, when the prefs entry is empty, or when the file is gone;
			// any one of these is enough.
			if (force_extrace || path.isEmpty() || !DiskIOUtils.isFileExist(absname)) {
				Log.d(TAG, "extracting " + "dyload-booter.apk");

				FileUtils.extractFromAssets(context, "dyload-booter.apk", absname);
				
				// Mode 0755: owner rwx, group r-x, others r-x, so the booter apk can be read
				// outside the owner uid.
				DiskIOUtils.chmod(absname, (0700|0050|0005));
				
				editor.putString("dyload_booter_apk_path", "dyload-booter.apk");
			}
		} catch(Exception e) {
			Log.e(TAG, "extract market resource failed. SeldaNix cann't be start");
			e.printStackTrace();
			// Without a listener the error is only logged and extraction goes on to the startup
			// image.
			if (mExtractResourceListener != null) {
				mExtractResourceListener.onError(DyLoadConstants.getLauncherError(DyLoadConstants.DyLoadError_ExtractBooter));
				return;
			}
		}
		
		// Runs exactly once; the loop only exists so break can leave the block early.
		do {
			try {
				String path = prefs.getString("startup_image_name", "");
				String absname = dylib_path + "/" + mAssetsStartupImageDefName;
				
				if (force_extrace || path.isEmpty() || !DiskIOUtils.isFileExist(absname)) {
					Log.d(TAG, "extracting " + mAssetsStartupImageDefName);
					FileUtils.extractFromAssets(context, mAssetsStartupImageDefName, absname);
					
					editor.putString("startup_image_defpath", absname);
					editor.putString("startup_image_name", mAssetsStartupImageDefName);
				}
			} catch(Exception e) {
				Log.e(TAG, "extract market resource failed");
				e.printStackTrace();
				if (mExtractResourceListener != null) {
					int errcode = DyLoadConstants.getLauncherError(DyLoadConstants.DyLoadWarning_ExtractStartupImage);
					// A startup image failure is only a warning; onComplete is still called after
					// it.
					mExtractResourceListener.onWarning(errcode);
				}
				break;
			}
		} while (false);
		
		// The prefs are applied only here, so a booter failure that returns early saves neither
		// entry.
		editor.apply();
		
		if (mExtractResourceListener != null)
	        mExtractResourceListener.onComplete(dylib_path, "dyload-booter.apk");
	}
	
}
