/*
 * Fetches text bodies over HTTP with Apache HttpClient, either by GET (with or without
 * cache-defeating headers) or by form-encoded POST, and reads each body as UTF-8 lines that each
 * get a trailing "\n". The GET methods first tidy the URL with stripUrl. When a request comes back
 * with a bad status or an empty body, or a POST cannot be sent, makeLastError writes the url,
 * status line and headers into one class-wide JSON object. getLastError returns that object as a
 * string. Both synchronize on the class, and each new failure from any thread overwrites the
 * previous one.
 */
package cn.seldanix.dyload_base.base_utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpCommunication {
	private static final String TAG = "dyload";
	private static JSONObject mLastError = null;

	/**
	 * Sends a GET with a 3 s connect and 5 s read timeout and returns the body for status 200 or
	 * 304, or null for any other status. Exceptions from execute or from reading reach the caller
	 * without recording an error.
	 */
	public static String getFileStringFromServer(String serverPath) throws Exception {
		String url = stripUrl(serverPath);
		Log.i(TAG, "getFileStringFromServer(): serverPath=" + url);
		StringBuilder newVerJSON = new StringBuilder();

		//定义HttpClient
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		HttpGet request = new HttpGet(url);
		HttpResponse response = client.execute(request);
		int status_code = response.getStatusLine().getStatusCode();
		Log.i(TAG, "getFileStringFromServer(): statuscode=" + status_code);

		String result = null;
		// A 304 with no entity leaves the body empty, so an error is recorded but an empty string,
		// not null, is returned.
		if (status_code == HttpStatus.SC_OK || status_code == HttpStatus.SC_NOT_MODIFIED) {	//200 = ok, 304 = server-file-notmodified
			BufferedReader reader;
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Every line gets a trailing "\n", including the last, so a body "a\nb" is
					// returned as "a\nb\n".
					newVerJSON.append(line + "\n");
				}
				// The reader is closed on its own thread, so the method returns without waiting
				// for close to finish.
				new Thread(new Runnable() {
					public void run() {
						try {
							reader.close();
						}
						catch (IOException e) {
							Log.e(TAG, "getFileStringFromServer(): close reader failed");
						}
					}
				}).start();
			}
			// An empty body counts as an error even when the status was good.
			if (newVerJSON.length() <= 0) {
				makeLastError(url, response);
			}
			result = newVerJSON.toString();
		}
		else {
			makeLastError(url, response);
		}

		return result;
	}

	public static String getFileStringFromServerNoCache(String serverPath) throws Exception {
		String url = stripUrl(serverPath);
		Log.i(TAG, "getFileStringFromServerNoCache(): serverPath=" + url);
		StringBuilder newVerJSON = new StringBuilder();

		//定义HttpClient
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		HttpGet request = new HttpGet(url);
		// Apart from this header, the method matches getFileStringFromServer step for step,
		// including accepting 304.
		request.setHeader("If-Modified-Since", "0");	//正常情况下浏览器会根据last-modified去决定是否发请求和是否使用缓存。这里加上If-Modified-Since去去掉缓存的逻辑。
		HttpResponse response = client.execute(request);
		int status_code = response.getStatusLine().getStatusCode();
		Log.i(TAG, "getFileStringFromServerNoCache(): statuscode=" + status_code);

		String result = null;
		if (status_code == HttpStatus.SC_OK || status_code == HttpStatus.SC_NOT_MODIFIED) {	//200 = ok, 304 = server-file-notmodified
			BufferedReader reader;
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
				String line = null;
				while ((line = reader.readLine()) != null) {
					newVerJSON.append(line + "\n");
				}
				new Thread(new Runnable() {
					public void run() {
						try {
							reader.close();
						}
						catch (IOException e) {
							Log.e(TAG, "getFileStringFromServerNoCache(): close reader failed");
						}
					}
				}).start();
			}
			if (newVerJSON.length() <= 0) {
				makeLastError(url, response);
			}
			result = newVerJSON.toString();
		}
		else {
			makeLastError(url, response);
		}

		return result;
	}

	/**
	 * Unlike the GET methods, this does not pass the URL through stripUrl and sets no timeouts. It
	 * returns null only if encoding the form or executing the request fails. Otherwise it returns
	 * the body, which may be empty.
	 */
	public static String getStringFromPost(String url, List<NameValuePair> param_list) {
		String result = null;
		HttpPost http_request = new HttpPost(url);
		// 绑定到请求 Entry
		try {
			http_request.setEntity(new UrlEncodedFormEntity(param_list, "UTF-8"));
		}
		catch (UnsupportedEncodingException e) {
			Log.e(TAG, "getStringFromPost(): UnsupportedEncodingException");
			return result;
		}

		StringBuilder response_string = new StringBuilder();
		HttpResponse http_response = null;
		try {
			http_response = new DefaultHttpClient().execute(http_request);	//发出HTTP request
		}
		catch (ClientProtocolException e) {
			Log.e(TAG, "getStringFromPost(): ClientProtocolException");
			// http_response is still null here, so the recorded error is an empty JSON object and
			// getLastError returns "{}".
			makeLastError(url, http_response);
			return result;
		}
		catch (IOException e) {
			Log.e(TAG, "getStringFromPost(): IOException");
			makeLastError(url, http_response);
			return result;
		}

		HttpEntity entity = http_response.getEntity();
		BufferedReader reader;
		if (entity != null) {
			try {
				reader = new BufferedReader(new InputStreamReader(entity.getContent(), "UTF-8"), 8192);
				String line = null;
				while ((line = reader.readLine()) != null) {
					response_string.append(line + "\n");
				}
				new Thread(new Runnable() {
					public void run() {
						try {
							reader.close();
						}
						catch (IOException e) {
							Log.e(TAG, "getFileStringFromServer(): close reader failed");
						}
					}
				}).start();
			}
			catch (UnsupportedEncodingException e) {
				// Encoding and state errors keep whatever lines were read before the throw.
				e.printStackTrace();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
				// a body cut off partway is no reply
				response_string.setLength(0);
			}
		}

		// The error is also recorded when reading the body threw partway.
		if (response_string.length() <= 0) {
			makeLastError(url, http_response);
		}
		// A missing entity yields an empty string here rather than null.
		result = response_string.toString();

		return result;
	}

	/**
	 * Returns null until the first error is recorded, and after that the most recent error.
	 */
	public static String getLastError() {
		synchronized (HttpCommunication.class) {
			String last_err = null;
			if (mLastError != null) {
				last_err = mLastError.toString();
			}
			return last_err;
		}
	}

	/**
	 * The previous error is always replaced, even when response is null. If put throws, the fields
	 * already added stay in place.
	 */
	private static void makeLastError(String url, HttpResponse response) {
		synchronized (HttpCommunication.class) {
			mLastError = new JSONObject();
			if (response != null) {
				try {
					mLastError.put("url", url);
					mLastError.put("status_line", response.getStatusLine());
					// The header array is stored as a single bracketed, comma-separated string,
					// not as a JSON array.
					mLastError.put("headers", Arrays.toString(response.getAllHeaders()));
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Collapses repeated slashes before the first "?" and keeps the scheme's "://" and the query
	 * as they are. A null input returns null.
	 */
	private static String stripUrl(String origin_string) {
		String result = null;

		if (origin_string != null) {
			result = origin_string;
			String url_params = null;
			// A "?" at index 0 is not split off, so such a string is processed whole.
			if (result.indexOf("?") > 0) {
				url_params = result.substring(result.indexOf("?"));
				result = result.substring(0, result.indexOf("?"));
			}
			String key = "@56#";
			result = result
					.replaceFirst("://", key) // to change "://" to http@56#(方便批量正则替换//+为/)
					.replaceAll("//+", "/") // to change "///" to "/"
					.replaceFirst(key, "://"); // to change http@56# back to http://
			if (url_params != null) {
				result = result + url_params;
			}
		}

		return result;
	}

}
