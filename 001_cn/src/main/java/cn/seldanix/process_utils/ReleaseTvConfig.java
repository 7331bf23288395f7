/*
 * Loads one JSON settings file and exposes its values as public fields of a single shared
 * instance. The constructor reads the file whose path SharedPreferences "config" stores under
 * "filename" when that file exists, otherwise the bundled asset CONFIG_FILE, then copies required
 * and optional keys over the field defaults. getConfig builds the instance on first use,
 * setupLocalConfig rebuilds it, and updateFromWeb runs ConfigurableResourceUpdate with the same
 * prefs on a worker thread before rebuilding and reporting through UpdateCallback. Code holding an
 * older instance keeps its old values after a rebuild.
 */
package cn.seldanix.process_utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * 本地配置对象类，用于存储、读取并解析 seldanix_tv_config.json 文件设定，并提供接口。
 * 该类会以单实例模式工作，只接受第一个传入的Context对象。
 */
public class ReleaseTvConfig {
        private static final String TAG = "ReleaseTvConfig";
        /**
         * Set by the first getConfig call and replaced wholesale by setupLocalConfig; nothing here
         * updates an existing instance in place.
         */
        private static ReleaseTvConfig mCurrentConfig = null;
        /**
         * Compact re-serialization of the whole parsed file; stays "{}" when the file could not be
         * read or parsed.
         */
        private String mConfigWholeJSON = "{}";

        public static final String PRODUCT_MODE_BROWSER = "browser";
        public static final String PRODUCT_MODE_ASSIST = "assist";
        public static final String PRODUCT_MODE_GAME = "game";
        public static final String PRODUCT_MODE_EDUCATION = "education";
        public static final String CONFIG_FILE =  "seldanix_tv_config.json";
        /**
         * Size of each read buffer; a file of any length is copied in blocks of this many bytes.
         */
        private static final int DATA_BLOCK = 1024;
        /**
         * The defaults below hold for any key the file lacks, and for every key read after a parse
         * failure.
         */
        public String mProductionMode = PRODUCT_MODE_BROWSER;
        public String mHomePageUrl = "";
        public String mDeviceName = "unknown";
        public String mAutoUpdatePath = "";
        public boolean mHasTitleBar = true;
        public boolean mNeedsAddressBar = true;
        public String mAdvertisingJsonUrl = null;
        public boolean mDownloadEnable = false;
        public String mTitle = "";
        public boolean mShowMenuBtn = true;
        public boolean mShowHelpBtn = true;
        public int mTitleFontSize = 0;
        public String mSystemJsLocation= "";
        public String mGameDownloadUrl = "http://download.tvcast.example/Release/game/";
        private SharedPreferences mPrefs = null;
        public String mMoretvDownloadUrl = "http://pic.quadarix.com.cn/download/channel/MoreTVApp_seldanix.apk";
        public boolean mIsSeed = false;

        /**
         * updateFromWeb calls onDone on its own worker thread, so a UI listener must switch to the
         * main thread itself.
         */
        public interface UpdateCallback {
                void onDone(boolean is_success);
        }

        
        private Context mContext;

        /**
         * Reads and parses synchronously on the calling thread; any failure is logged and leaves
         * fields at their defaults instead of throwing.
         */
        private ReleaseTvConfig(Context ctx)
        {
                mContext = ctx;
                mPrefs = mContext.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);

                String config_full_path = null;
                // Null when no path has been saved yet.
                if(mPrefs != null)      config_full_path = mPrefs.getString("filename", null);

                InputStream is;

                ByteArrayOutputStream config_json_str = new ByteArrayOutputStream();
                try {
                        // A saved file that exists takes priority; otherwise the app's asset of
                        // the same name is opened.
                        if(DiskIOUtils.isFileExist(config_full_path))   is = new FileInputStream(config_full_path);
                        else                            is = mContext.getAssets().open(CONFIG_FILE);

                        boolean end = false;
                        while(!end) {
                                byte[] b = new byte[DATA_BLOCK];
                                int readbytes=0;
                                // The inner loop keeps reading until one whole block is full,
                                // since read may return fewer bytes than asked; -1 marks end of
                                // data and stops both loops. Example: a 2500-byte file is copied
                                // as blocks of 1024, 1024 and 452 bytes.
                                while(readbytes < DATA_BLOCK) {
                                        int len;
                                        len = is.read(b, readbytes, DATA_BLOCK-readbytes);
                                        if(len == -1) {
                                                end = true;
                                                break;
                                        }
                                        readbytes += len;
                                }
                                // Only the filled part of the block is copied, so the last partial
                                // block adds no trailing zero bytes and an empty final block adds
                                // nothing.
                                config_json_str.write(b, 0, readbytes);
                        }
                        is.close();


                } catch (IOException e) {                        
                        // The buffer keeps whatever was read before the error; an empty buffer
                        // makes the JSONObject constructor below throw, so all fields keep their
                        // defaults.
                        Log.e(TAG, "==> read json IO error "  );
                }catch (Exception e) {
                        Log.e(TAG, "==> java lang error "  );
                }

                try {
                        // The bytes are decoded as UTF-8 whichever source they came from.
                        JSONObject config_json = new JSONObject(config_json_str.toString("UTF-8"));
                        // Set before any key is looked up, so getConfigJSONString returns the full
                        // file even if a later lookup throws.
                        mConfigWholeJSON = config_json.toString();
                        // landingAs, homePage, manufacturer and autoUpdateUrl are required:
                        // getString throws JSONException for a missing key, which skips every
                        // later assignment, so all optional keys then keep their defaults.
                        mProductionMode = config_json.getString("landingAs");
                        mHomePageUrl = config_json.getString("homePage");
                        mDeviceName = config_json.getString("manufacturer");
                        mAutoUpdatePath = config_json.getString("autoUpdateUrl");


                        // Optional keys are guarded with has() and leave the default untouched
                        // when absent.
                        if( config_json.has("gameDownloadUrl") ) mGameDownloadUrl =  config_json.getString("gameDownloadUrl");
                        if( config_json.has("startupAdUrl") ) mAdvertisingJsonUrl =  config_json.getString("startupAdUrl");
                        if(config_json.has("downloadIsEnable") )    
                        {
                                // Only the exact string "yes" enables downloads; "Yes", "true" or
                                // any other value disables them.
                                if( config_json.getString("downloadIsEnable").equals("yes") )   mDownloadEnable = true;
                                else                    mDownloadEnable = false;
                        }
                        if(config_json.has("title") )   mTitle = config_json.getString("title");
                        
                        if( config_json.has("needMenuButton")) 
                        {
                                // Opposite rule from downloadIsEnable: only the exact string "no"
                                // hides the button, any other value shows it.
                                if( config_json.getString("needMenuButton").equals("no") )      mShowMenuBtn = false;
                                else                                                            mShowMenuBtn = true;
                        }
                        if( config_json.has("needHelpButton")) 
                        {
                                if( config_json.getString("needHelpButton").equals("no") )      mShowHelpBtn = false;
                                else                                                            mShowHelpBtn = true;
                        }


                        if( config_json.has("systemJsLocation"))        mSystemJsLocation = config_json.getString("systemJsLocation");
                        
                        // getInt accepts a JSON number or a numeric string; a non-numeric value
                        // throws and skips the keys after it.
                        if( config_json.has("titleFontSize"))   mTitleFontSize = config_json.getInt("titleFontSize");

                        if( config_json.has("moretvDownloadUrl"))        mMoretvDownloadUrl = config_json.getString("moretvDownloadUrl");
                        // True only for the exact string "yes"; any other value, or an absent key,
                        // leaves it false.
                        if( config_json.has("isSeed"))  mIsSeed = config_json.getString("isSeed").equals("yes");
                                                
                        Log.d(TAG, "xyz: device name in config file is:"+mDeviceName);



                        // needTitleBar and needAddressBar are read without has(), so a missing key
                        // throws; being last, that only leaves these two at their default true.
                        // Example: a file with needTitleBar "no" but no needAddressBar gives
                        // mHasTitleBar false and mNeedsAddressBar true.
                        if(config_json.getString( "needTitleBar").equals("yes")) mHasTitleBar = true;
                        else                                                    mHasTitleBar = false;
                        if(config_json.getString("needAddressBar").equals("yes")) mNeedsAddressBar = true;
                        else                                                      mNeedsAddressBar = false;
                        

                } catch (Exception e) {
                        Log.e(TAG, "Read configure failed.");
                        e.printStackTrace();
                }
        }

        /**
         * Only the first call's Context is used; later calls return the existing instance and
         * ignore ctx until setupLocalConfig replaces it.
         */
        public static ReleaseTvConfig getConfig(Context ctx) 
        {
                if (mCurrentConfig == null)    mCurrentConfig = new ReleaseTvConfig(ctx);
                return mCurrentConfig;
        }

        /**
         * Loads the config again from the saved file, or from the asset when none was saved.
         */
        public static void setupLocalConfig(Context ctx)
        {
                // Always builds a fresh instance, re-reading whichever file the prefs name now,
                // and replaces the shared one.
                mCurrentConfig = new ReleaseTvConfig(ctx);
        }

        /**
         * Checks the cloud for this version's config on a thread of its own, saves it under
         * /data/data/<pkg>/config/, loads the config again and reports whether the update worked.
         */
        public static void updateFromWeb(final Context ctx, final UpdateCallback callback)
        {
                // The network fetch and the file re-read both run on this thread, named TAG, so
                // the caller returns at once.
                new Thread(new Runnable() {
                        @Override
                        public void run() {
                                String config_path = "/data/data/" + ctx.getPackageName() + "/config/";
                                SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
                                // The query carries the value of CurrentAppVersion.getVerName, so
                                // the answer can differ per app version.
                                String url = "http://www.tvcast.example/app/index.php/homejson/tvconfig/get_config_by_version?version=" + CurrentAppVersion.getVerName(ctx);
                                // 从云端检查并更新配置文件
                                ConfigurableResourceUpdate config_update = new ConfigurableResourceUpdate();
                                boolean is_success = config_update.updateResourceFromCloudSync(url, config_path, prefs);
                                // The reload runs even when the update failed, so the instance
                                // then reflects whichever file the prefs name afterwards.
                                setupLocalConfig(ctx);
                                if (callback != null)   callback.onDone(is_success);
                        }
                }, TAG).start();
        }

        public String getConfigJSONString()     {        return mConfigWholeJSON;       }

        public String getLandingAsType()        {        return mProductionMode;        }

        public String getManufacture()          {        return mDeviceName;            }

        /**
         * Uses the shared instance from getConfig, not necessarily this one, so after a rebuild
         * the manufacturer comes from the newer config.
         */
        public String getRealDeviceName()       {        return getRealDeviceName(mContext);    }

        /**
         * Joins five Build fields with '-' and prefixes the configured manufacturer when the
         * joined string does not already contain it. Example: mDeviceName "Foo" with fields A, B,
         * C, D, E gives "Foo-A-B-C-D-E"; if Build.MODEL were "Foo1" the string already contains
         * "Foo" and is returned unchanged.
         */
        public static String getRealDeviceName(Context ctx) {
                ReleaseTvConfig tv_config = ReleaseTvConfig.getConfig(ctx);
                String full_name = Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.BRAND + "-" + Build.PRODUCT + "-" + Build.DEVICE;
                String config_name = tv_config.mDeviceName;
                // An empty configured name is contained in any string, so the Build string is then
                // returned as is.
                if ((full_name == null) || full_name.isEmpty() || !full_name.contains(config_name))
                        full_name = config_name + "-" + full_name;
                return full_name;
        }
}
