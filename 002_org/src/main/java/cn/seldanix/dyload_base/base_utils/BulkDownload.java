/*
 * syncDownload walks the item array in order on the calling thread. For each item it builds the
 * URL and local path, tries downloadFile up to three times with a one-second pause, and writes the
 * outcome back into the same JSONObject. A non-200 status ends the retries for that item at once,
 * while other I/O errors are retried. A failed item does not stop the loop; it only makes the
 * final result -1. The listener, when given, hears byte progress for each file, one portion event
 * for each successful file and a final done event.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Downloads a list of files one after another into a local dir.
 * Each item is a JSONObject:
 *   in:  "url"   path relative to the base url (or a full url when the base url is null),
 *        "name"  optional local file name (default: convertPathToLocalName(url));
 *   out: "download_result" (boolean), "local_path" (when downloaded).
 */
public class BulkDownload
{
	private static final String TAG = "dyload";

	private static final int RETRY_MAX = 3;
	private static final int RETRY_INTERVAL_MS = 1000;
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 10000;

	public interface Listener
	{
		/* bytes downloaded of the current file and its size; count == size once when the file is done */
		public void onProgressChanged(long count, long size);
		/* files done and the number of files */
		public void onPortionDone(long count, long size);
		public void onDone(boolean result);
	}

	public BulkDownload()
	{
	}

	public int syncDownload(String base_url, String dest_dir, JSONArray items)
			throws JSONException, InterruptedException
	{
		return syncDownload(base_url, dest_dir, items, null);
	}

	/*
	 * @Return:
	 *    0:  every item downloaded.
	 *   -1:  some item failed (its "download_result" is false).
	 */
	public int syncDownload(String base_url, String dest_dir, JSONArray items, Listener listener)
			throws JSONException, InterruptedException
	{
		// The result of mkdirs is ignored. An unusable folder shows up as a failing
		// FileOutputStream and so as a failed item.
		new File(dest_dir).mkdirs();

		boolean result = true;
		for (int idx = 0; idx < items.length(); ++idx)
		{
			JSONObject item = items.getJSONObject(idx);
			String url = item.getString("url");
			// An absent or empty name falls back to the flattened url, e.g. "a/b c.js" becomes
			// "a_b_c.js".
			String name = item.optString("name", "");
			if (name.isEmpty())
				name = convertPathToLocalName(url);
			String full_url = base_url == null ? url : joinUrl(base_url, url);
			String local_path = new File(dest_dir, name).getAbsolutePath();

			boolean done = false;
			// At most RETRY_MAX attempts: with 3, the first runs at once and the other two each
			// follow a 1000 ms sleep. An InterruptedException from the sleep leaves the method.
			for (int retry = 0; retry < RETRY_MAX && !done; ++retry)
			{
				if (retry > 0)
				{
					Log.w(TAG, "BulkDownload retry " + retry + ": " + full_url);
					Thread.sleep(RETRY_INTERVAL_MS);
				}
				try {
					downloadFile(full_url, local_path, listener);
					done = true;
				} catch (HttpStatusException e) {
					Log.e(TAG, "BulkDownload " + full_url + " failed: " + e.getMessage());
					break;
				} catch (IOException e) {
					Log.e(TAG, "BulkDownload " + full_url + " failed: " + e);
				}
			}

			item.put("download_result", done);
			if (done)
			{
				item.put("local_path", local_path);
				if (listener != null)
					listener.onPortionDone(idx + 1, items.length());
			}
			else
			{
				// Removes any partial file, so a failed item leaves nothing at local_path.
				new File(local_path).delete();
				result = false;
			}
		}

		if (listener != null)
			listener.onDone(result);
		return result ? 0 : -1;
	}

	/*
	 * A url or relative path as one flat file name: every character other than
	 * letters, digits, '.', '-' and '_' becomes '_'.
	 */
	public static String convertPathToLocalName(String url)
	{
		return url.replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/* 内部私有函数 */

	private static class HttpStatusException extends IOException
	{
		HttpStatusException(String message)
		{
			super(message);
		}
	}

	private static String joinUrl(String base_url, String path)
	{
		String url = base_url.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
		int scheme_end = url.indexOf("://");
		// Starting past "://" keeps the scheme's own double slash from being folded.
		int start = scheme_end < 0 ? 0 : scheme_end + 3;
		return url.substring(0, start) + url.substring(start).replaceAll("//+", "/");
	}

	private void downloadFile(String url, String local_path, Listener listener) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
		conn.setReadTimeout(READ_TIMEOUT_MS);
		try {
			int status_code = conn.getResponseCode();
			if (status_code != HttpURLConnection.HTTP_OK)
				throw new HttpStatusException("status code " + status_code);

			// This is -1 when the server sends no length. The size check below is then skipped,
			// and progress calls report a size of -1.
			long size = conn.getContentLengthLong();
			long count = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(local_path);
			try {
				byte[] buffer = new byte[8192];
				int num;
				while ((num = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, num);
					count += num;
					// A progress call where count equals size is held back, so the final call with
					// count == size comes only once, after the length check.
					if (listener != null && count != size)
						listener.onProgressChanged(count, size);
				}
			} finally {
				in.close();
				out.close();
			}
			// A short body with a declared length fails this attempt, and syncDownload retries it.
			// The next attempt overwrites the partial file.
			if (size >= 0 && count != size)
				throw new IOException("got " + count + " of " + size + " bytes");
			if (listener != null)
				listener.onProgressChanged(count, count);
		} finally {
			conn.disconnect();
		}
	}
}
