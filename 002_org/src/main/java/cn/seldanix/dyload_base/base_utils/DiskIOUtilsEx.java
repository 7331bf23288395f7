/*
 * Adds a readability test to the shared disk helpers. It is true only for an existing regular file
 * the process can read, and false for null, folders or missing paths.
 */
package cn.seldanix.dyload_base.base_utils;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.File;

/*
 * DiskIOUtils of dyload_common plus the checks the auto updater needs.
 */
public class DiskIOUtilsEx extends DiskIOUtils
{
	public static boolean isFileReadable(String path)
	{
		if (path == null)
			return false;
		File file = new File(path);
		return file.isFile() && file.canRead();
	}
}
