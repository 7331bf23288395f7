/*
 * Asks a discovery HTTP endpoint for a URL. It builds a GET query string from name/value pairs and
 * fetches the response text, expecting JSON whose "ajaxResult" is "success" and which carries a
 * "url" field. Any network, parse or status failure yields null; network and status failures
 * record code -17 through FailedReason.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoUpdateDiscoveryUtils {
	
	private static final String TAG = AutoUpdateBaseInfo.TAG;
	public static final String DISCOVERY_BASEURL = "http://discovery.vendor.example/entrance_v1.php";
	
	/**
	 * The key argument is sent under the "timestamp" parameter, and parameters go out in the order
	 * category, subtype, timestamp, token.
	 */
	public static String getUrlFromDiscovery(
			String key, String token, 
			String category, String subtype) 
	{
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("category", category));
		params.add(new BasicNameValuePair("subtype", subtype));
		params.add(new BasicNameValuePair("timestamp", key));
		params.add(new BasicNameValuePair("token", token));
		
		return AutoUpdateDiscoveryUtils.getUrlFromDiscovery(AutoUpdateDiscoveryUtils.DISCOVERY_BASEURL, params);
	}
	
	public static String getUrlFromDiscovery(String discover_url, ArrayList<NameValuePair> params) 
	{
		String discovery_str = null;
    	
		try {
			StringBuilder url_builder = new StringBuilder();
			url_builder.append(discover_url);
			
			// With pairs a=1 and b=2 the result is base + "?a=1&b=2"; names and values are
			// appended as given, and an empty list leaves the base URL unchanged.
			for (int i = 0; i < params.size(); i++) {
				if (i == 0)
					url_builder.append("?");
				else
					url_builder.append("&");
				
				// 拼接参数
				url_builder.append(params.get(i).getName() + "=" + params.get(i).getValue());
			}
			
			Log.d(TAG, "getUrlFromDiscovery(): url=" + url_builder.toString());
			// 开始请求http
			discovery_str = HttpCommunication.getFileStringFromServer(url_builder.toString());
		}
		catch (Exception e) {
			Log.e(TAG, "getUrlFromDiscovery(): get error");
		}
		
		Log.i(TAG, "getUrlFromDiscovery(): response=" + discovery_str);

		String ret_str = null;
		// ret starts as "failed", so a JSON error before "ajaxResult" is read still takes the
		// not-success branch and returns null.
		String ret = "failed";
		if(discovery_str == null) {
			int failed_reason = -17;
			String last_err = HttpCommunication.getLastError();
			String logstr = "Discovery get url:" + discover_url + " throw exception. last error: " + last_err;
			FailedReason.setFailedReason("AutoUpdater", failed_reason, logstr);
		} else {
			try {
				JSONObject discovery_json = new JSONObject(discovery_str);
				ret = discovery_json.getString("ajaxResult");
				ret_str = discovery_json.getString("url");
			} catch(JSONException e) {
				Log.e(TAG, "getUrlFromDiscovery(): JSON error");
			}
			
			// 不成功
			if(!ret.equals("success")) {
				int failed_reason = -17;
				String logstr = "Discovery get url:" + discover_url + " not successed. return value: " + discovery_str;
				FailedReason.setFailedReason("AutoUpdater", failed_reason, logstr);
				ret_str = null;
			}
			
		}
		return ret_str;
	}

}
