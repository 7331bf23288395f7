/*
 * Holds one event record and converts it to and from a JSONObject whose fourteen keys match the
 * field names, so JSONUtil can pack and parse arrays of records.
 */
package org.chromium.userlog.app;

import cn.seldanix.process_utils.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LogInfo implements JSONUtil.JSONClassBase{
	/**
	 * Strings default to one space and device_type to -1; a field later set to null is dropped
	 * from the JSON, since put with a null value removes the key.
	 */
	public String uuid = " ";
	public String device_id = " ";
	public String account_name = " ";
	public int device_type = -1;
	public String ip = " ";
	public String time = " ";
	public int action;
	public String url = " ";
	public String title = " ";
	public float stay_duration = 0;
	public String user_input_content = " ";
	public String version = " ";
	public String mac = " ";
	public String host_app_version = " ";	
		
   /**
    * Returns null rather than a partial object when a put throws, as it does for a NaN or infinite
    * stay_duration.
    */
   @Override
   public JSONObject packJson() {
	   JSONObject json_obj = new JSONObject();
	   try
		{
			json_obj.put("uuid", uuid);
			json_obj.put("device_id", device_id);
			json_obj.put("account_name", account_name);
			json_obj.put("device_type", device_type);
			json_obj.put("ip", ip);

			json_obj.put("action", action);
			json_obj.put("time", time);
			json_obj.put("url", url);
			json_obj.put("title", title);
			json_obj.put("stay_duration", stay_duration);
			json_obj.put("user_input_content", user_input_content);
			json_obj.put("version", version);
			json_obj.put("mac", mac);
			json_obj.put("host_app_version", host_app_version);						
			
			return json_obj;
		}
		catch (JSONException e) {
			return null;
		}
   }
   /**
    * Reads keys in packJson's order and stops silently at the first missing or mistyped one:
    * earlier fields are overwritten, and later ones keep their defaults.
    */
   @Override
   public void unpackJson(JSONObject json_object) {
	   
	   try {
		   uuid = json_object.getString("uuid");
		   device_id = json_object.getString("device_id");
		   account_name = json_object.getString("account_name");
		   device_type = json_object.getInt("device_type");
		   ip = json_object.getString("ip");
		   
		   action = json_object.getInt("action");
		   time = json_object.getString("time");
		   url = json_object.getString("url");
		   title = json_object.getString("title");
		   stay_duration = (float)json_object.getDouble("stay_duration");
		   user_input_content = json_object.getString("user_input_content");
		   version = json_object.getString("version");
		   mac = json_object.getString("mac");
		   host_app_version = json_object.getString("host_app_version");		   		
		}
		catch (JSONException e) {}
   }
}
