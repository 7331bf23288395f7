/*
 * Holds the named LocalJs items, creates them on demand and exposes their data to page JavaScript
 * through @JavascriptInterface methods. The items are loaded lazily from the local_js_manager
 * preferences, one JSON string per name, the first time any accessor runs. Every accessor holds
 * the static sItemslistLock while it touches the map. The class owns the worker HandlerThread that
 * LocalJs posts update steps to and a main-thread handler for results, and it turns update results
 * into calls of a named JavaScript function.
 */
package cn.seldanix.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.chromium.content.browser.ContentViewProxy;
import org.chromium.content.browser.JavascriptInterface;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocalJsManager {
	private static final String TAG = "LocalJsManager";
	/**
	 * Static, so it is shared by every manager instance; getItemListLocker hands it out.
	 */
	private static final Object sItemslistLock = new Object();
	private Context mContext = null;
	private ContentViewProxy mContentView = null;
	private SharedPreferences mPerf = null;
	private Map<String, LocalJs> mLoadedItems = null;
	/**
	 * Backed by a single HandlerThread, so the update steps of all items run one at a time, in the
	 * order they are posted.
	 */
	private Handler mWokerThreadHandler = null;
	private Handler mMainThreadHandler = null;
	private HandlerThread mWokerThread;

	/**
	 * Starts the worker thread at once, so getThreadHanlder works right after construction.
	 */
	public LocalJsManager(Context ctx) {
		mContext = ctx;
		mMainThreadHandler = new Handler(Looper.getMainLooper());
		mWokerThread = new HandlerThread("local_js_manager");
		mWokerThread.start();
		mWokerThreadHandler = new Handler(mWokerThread.getLooper());
	}
	
	public void setContentViewProxy(ContentViewProxy content_view_proxy) {
		mContentView = content_view_proxy;
	}
	
	/**
	 * Array of every item's full JSON, in HashMap iteration order, which is unspecified.
	 */
	@JavascriptInterface
	public String getList() {
		synchronized (sItemslistLock) {
			ensureItemsLoaded();
			String[] key_list = mLoadedItems.keySet().toArray(new String[0]);
			JSONArray json_array = new JSONArray();
			for (int i = 0; i < key_list.length; i++) {
				json_array.put(mLoadedItems.get(key_list[i]).getJson());
			}
			return json_array.toString();
		}
	}

	/**
	 * An unknown name gives "{}" rather than null.
	 */
	@JavascriptInterface
	public String getItemJson(String name) {
		synchronized (sItemslistLock) {
			ensureItemsLoaded();
			LocalJs local_js = mLoadedItems.get(name);
			String item_json;
			if (local_js != null) {
				item_json = local_js.getJson().toString();
			} else {
				item_json = "{}";
			}
			return item_json;
		}
	}

	/**
	 * An unknown name gives null; the item itself may block for up to 10 seconds on an extraction
	 * while the lock is held.
	 */
	@JavascriptInterface
	public String getHtmlPath(String name) {
		synchronized (sItemslistLock) {
			ensureItemsLoaded();
			LocalJs local_js = mLoadedItems.get(name);
			String htmlPath;
			if (local_js != null) {
				htmlPath = local_js.getHtmlPath();
			} else {
				htmlPath = null;
			}
			return htmlPath;
		}
	}
	
	@JavascriptInterface
	public String getHtmlFolder(String name) {
		synchronized (sItemslistLock) {
			ensureItemsLoaded();
			LocalJs local_js = mLoadedItems.get(name);
			String htmlFolder;
			if (local_js != null) {
				htmlFolder = local_js.getHtmlFolder();
			} else {
				htmlFolder = null;
			}
			return htmlFolder;			
		}
	}

	/**
	 * An unknown name gives -1, the same value an item with an empty slot reports.
	 */
	@JavascriptInterface
	public int getVersion(String name) {
		synchronized (sItemslistLock) {
			ensureItemsLoaded();
			LocalJs local_js = mLoadedItems.get(name);
			int version;
			if (local_js != null) {
				version = local_js.getVersion();
			} else {
				version = -1;
			}
			return version;
		}
	}
	
	/**
	 * Calls the named JS function with ('success') for any success, including no new version, or
	 * with ('error', reason, "describ"), where the text is JSON-quoted so its quotes stay inside
	 * the string. Example: function cb and reason 111 give cb('error', 111, "md5 check failed").
	 * Nothing runs before setContentViewProxy is set.
	 */
	@JavascriptInterface
	public void softwareUpdate(String name, String update_folder_url, final String callback_js_func) {
		softwareUpdate(name, update_folder_url, new LocalJs.UpdateCallbacks() {
				
				@Override
				public void onSuccess(boolean has_new_version) {
					if (callback_js_func != null && mContentView != null) {
						mContentView.evaluateJavaScript(callback_js_func+"('success')");
					}							
				}
				
				@Override
				public void onError(int reason, String describ) {
					if (callback_js_func != null && mContentView != null) {
						mContentView.evaluateJavaScript(callback_js_func+"('error', "+reason+", "+JSONObject.quote(describ)+")");
					}							
				}
			});
	}

	/**
	 * Creates an item for an unknown name so that a first update can install it. The lock is held
	 * only while the request is queued, because doSoftwareUpdate returns after posting.
	 */
	public void softwareUpdate(String name, String update_folder_url, LocalJs.UpdateCallbacks callbacks) {
		synchronized (sItemslistLock) {
			ensureItemsLoaded();
			LocalJs local_js = mLoadedItems.get(name);
			if (local_js == null) {
				local_js = new LocalJs(mContext, this, name);
				mLoadedItems.put(name, local_js);
			}
			local_js.doSoftwareUpdate(update_folder_url, callbacks);
		}
	}

	/**
	 * force_override drops the item in memory, so a fresh one at version -1 extracts any asset
	 * version of 0 or more. The stored preference entry changes only when the extraction succeeds.
	 */
	public boolean loadFromAsset(String name, String cfg_asset_path, String zip_asset_path, boolean force_override) {
		synchronized (sItemslistLock) {
			ensureItemsLoaded();
			if (force_override) {
				mLoadedItems.remove(name);				
			}
			LocalJs local_js = mLoadedItems.get(name);
			if (local_js == null) {
				local_js = new LocalJs(mContext, this, name);
				mLoadedItems.put(name, local_js);
			}
			return local_js.reloadFromAssetIfNeeded(cfg_asset_path, zip_asset_path);
		}		
	}
	
	/**
	 * May wait for up to 10 seconds on a pending extraction while it holds sItemslistLock.
	 */
	public boolean isValid(String name) {
		synchronized (sItemslistLock) {
			ensureItemsLoaded();
			LocalJs local_js = mLoadedItems.get(name);
			boolean valid;
			if (local_js == null) {
				valid = false;
			} else {
				valid = local_js.isValid();
			}
			return valid;
		}				
	}
	
	// for internal use
	public Handler getThreadHanlder() {
		return mWokerThreadHandler;
	}
	
	public Handler getMainThreadHandler() {
		return mMainThreadHandler;
	}

	public Object getItemListLocker() {
		return sItemslistLock;
	}
	
	/**
	 * Opens the private local_js_manager preferences on first use; each key is an item name and
	 * each value that item's JSON.
	 */
	public SharedPreferences getPerf() {
		if (mPerf == null) {
			mPerf = mContext.getSharedPreferences("local_js_manager", Context.MODE_PRIVATE);
		}
		return mPerf;
	}
	
	/**
	 * Returns null until setContentViewProxy has been called.
	 */
	public String getParserToken(String src) {
		return (mContentView != null) ? mContentView.getParserToken(src) : null;
	}
	
	/**
	 * Runs once, and callers hold sItemslistLock. Each preference value is cast to String, so the
	 * file must hold only item JSON strings.
	 */
	private void ensureItemsLoaded(){
		if (mLoadedItems == null) {
			Map<String, LocalJs> items_map = new HashMap<String, LocalJs>();
			Map<String, ?> pref_map = getPerf().getAll();
			Object[] key_list = pref_map.keySet().toArray();
			for (int i = 0; i < key_list.length; i++) {
				String name = (String)key_list[i];
				LocalJs item = new LocalJs(mContext, this, (String)pref_map.get(name), true);
				items_map.put(name, item);
			}
			mLoadedItems = items_map;
		}
	}
}
