/*
 * Copies the native library bundled in the APK assets into a given private folder, so it can be
 * loaded from disk and marked executable. Before copying, ensureSoLibraryFile looks for an empty
 * marker file whose name carries the app's versionCode and lastUpdateTime. The copy is redone
 * whenever either the marker or the library itself is missing, so a reinstall or update forces a
 * fresh extraction.
 */
package com.seldanix.moretvadapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.process_utils.SeldaNixPackageInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// 提取assets目录下的SO文件到内部存储卡中
public class SoFileExtractor {
	private static final String TAG = "SoFileExtractor";

	/*
	* 从assets中提取出SO文件到私有目录
	* 如果原有的SO包对应的版本与APK中的SO包不同，则抽取APK中的SO包
	* */
	static void ensureSoLibraryFile(Context context, String libraryFolder) {
		// 最终的目标文件
		String soFile = libraryFolder + "/" + "libluajava_moretv.so";
		// The marker name changes with every install or update, so an old marker never satisfies
		// this check after an upgrade.
		String timeStampSoFile = getTimeStampFileName(context, soFile);
		if (!(DiskIOUtils.isFileExist(timeStampSoFile) &&
				DiskIOUtils.isFileExist(soFile))) {
			File f = null;
			FileOutputStream os = null;
			InputStream is = null;
			try {
				DiskIOUtils.createDir(libraryFolder);
				f = new File(soFile);
				os = new FileOutputStream(f);

				is = context.getAssets().open("libluajava_moretv.so");
				// The inner loop keeps reading until the 4 KB buffer is full or the stream ends,
				// and only then writes. Only the last chunk can be short; at end of stream, pos
				// holds the bytes read before -1.
				boolean escape = false;
				while(!escape) {
					byte b[] = new byte[1024 * 4];
					int pos = 0;
					int len  = 0;
					while(pos < 1024 * 4) {
						len = is.read(b, pos, 1024 * 4 - pos);
						if(len != -1) {
							pos += len;
						}
						else {
							escape = true;
							break;
						}
					}
					os.write(b, 0, pos);
				}
				// The marker is created only after the whole copy succeeded; an exception skips
				// it, so the next call copies again.
				File timestampFile= new File(timeStampSoFile);
				timestampFile.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "ensureLocalDexFile: IO error ");
			} catch (Exception e) {
				Log.e(TAG, "ensureLocalDexFile: lang error ");
			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
						Log.e(TAG, "ensureLocalDexFile: IO error when close output stream");
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Log.e(TAG, "ensureLocalDexFile: IO error when close input stream");
					}
				}
			}

			f.setExecutable(true, false);
		}
	}

	/*
	* 获取时间戳文件的文件名
	* 时间戳文件名中包含一个versionCode和一个更新时间，用以判断当前的SO文件是否是最新的
	* 如果不是最新的，需要将最新的SO文件抽取出来
	* 这里的时间戳文件是空文件，所有需要的信息包含在文件名中
	* */
	private static String getTimeStampFileName(Context context, String soFile) {
		// With versionCode 12 and lastUpdateTime 345, "lib.so" becomes "lib.so-time-12-345".
		// Without package info, only the "-time-" suffix is used.
		String timeStampSoFile = soFile + "-time-";
		PackageInfo pif = null;
		try {
			pif = SeldaNixPackageInfo.getSelfPackageInfo(context);
		} catch (PackageManager.NameNotFoundException e) {}
		if (pif == null) {
			return timeStampSoFile;
		}

		timeStampSoFile += (pif.versionCode + "-" + pif.lastUpdateTime);
		return timeStampSoFile;
	}
}
