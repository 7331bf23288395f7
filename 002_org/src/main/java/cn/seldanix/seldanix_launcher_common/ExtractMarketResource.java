/*
 * Copies the startup image from the app's assets into the private "dyload" directory and records
 * its path and name in the market-resource preferences. doAsync runs doSync on a new thread.
 * isDone reports whether a doSync run got past the extraction step without an IOException.
 * Extraction is skipped when the preferences already hold a name and the file still exists.
 */
package cn.seldanix.seldanix_launcher_common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.seldanix.base_utils.DiskIOUtils;
import cn.seldanix.base_utils.FileUtils;
import cn.seldanix.launcher.multiplets.LauncherConstants;

import java.io.IOException;

/**
 * 提取assets、raw等目录下的市场相关资源文件
 * 
 * 目前：
 * 	提取启动图片：startup_image.jpg
 * 
 */
public class ExtractMarketResource {

	private static final String TAG = "DiffUpdateAdapter";
	private static final String mAssetsStartupImageDefName = "startup_image.jpg";
	/**
	 * Set only after a run finishes without IOException; a failed run leaves it false.
	 */
	private static boolean mDone = false;

	public static boolean isDone() {
		return mDone;
	}

	/**
	 * 异步提取市场资源文件(创建一个子线程)
	 * 
	 * @param context
	 */
	public static void doAsync(final Context context) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				doSync(context);
			}
		}).start();
	}

	/**
	 * 同步检查并提取市场相关文件
	 * 
	 * @param context
	 *            Context
	 * 
	 */
	public static void doSync(Context context) {
		try {
			String dylib_path = context.getDir("dyload", Context.MODE_PRIVATE)
					.getAbsolutePath();
			SharedPreferences prefs = LauncherConstants
					.getMarketResPrefs(context);
			String absname = dylib_path + "/" + mAssetsStartupImageDefName;
			// Either an empty recorded name or a deleted file triggers a fresh copy, so removing
			// the file on disk is enough to re-extract on the next run.
			if (prefs.getString("startup_image_name", "").isEmpty()
					|| !DiskIOUtils.isFileExist(absname)) {
				Log.d(TAG, "extracting " + mAssetsStartupImageDefName);
				FileUtils.extractFromAssets(context,
						mAssetsStartupImageDefName, absname);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("startup_image_defpath", absname);
				editor.putString("startup_image_name",
						mAssetsStartupImageDefName);
				// apply() updates the in-memory preferences at once and writes to disk in the
				// background.
				editor.apply();
			}
			mDone = true;
		} catch (IOException e) {
			Log.e(TAG, "extract market resource failed. SeldaNix cann't be start");
			e.printStackTrace();
		}
	}
}
