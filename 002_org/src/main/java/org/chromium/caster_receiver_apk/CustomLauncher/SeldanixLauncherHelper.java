package org.chromium.caster_receiver_apk.CustomLauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.util.Log;

import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_base.base_utils.HttpCommunication;
import cn.seldanix.process_utils.ReleaseTvConfig;
import cn.seldanix.process_utils.SystemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.content.browser.ContentViewProxy;
import org.json.JSONException;
import org.json.JSONObject;

public class SeldanixLauncherHelper {
    private static final String TAG = "SeldanixLauncherHelper";
    /**
     * This is set by the constructor and shared by all static methods. Before the first
     * construction, notifyInstallingMsg does nothing, and sendLocalIconPathToJS or a screen-on
     * broadcast would dereference null.
     */
    private static TvMainActivity mTvMainActivity = null;
    public static String mApplistCallback ="";
    /**
     * getInstalledApps replaces this list on each call, and the icon-saving thread and
     * sendLocalIconPathToJS read it afterwards.
     */
    public static List<AppInfo> appList = new ArrayList<AppInfo>(); //用来存储获取到的应用信息
    private static IntentFilter mIntentFilter;
    private static String mDeviceAndUserInfo = "";
    private static String mInstallingMsgCallback = "iframe_page_cast_.contentWindow.appInstallingMsgListener";
    /**
     * An empty value means no JavaScript is called when a device-info refresh succeeds.
     * updateDeviceAndUserInfo sets it, and the fetch thread clears it after each successful save.
     */
    private static String mDeviceAndUserInfoCallback = "";
    /**
     * This is used both as the shared preferences file name and as the key inside it.
     */
    private static final String mPrefName = "deviceAndUserInfo";
    private static final String mGetDeviceAndUserInfoAddr = "http://service.tvplatform.example/user-platform-tv/rest/deviceStartup";

    /**
     * A single receiver instance is shared by all helpers. Each construction registers the package
     * receiver and a new screen receiver again.
     */
    private static BroadcastReceiver mInstallingReceiver = new appInstallingReceiver();

    public SeldanixLauncherHelper(TvMainActivity activity){
        mTvMainActivity = activity;
        
        registerIntentReceivers(mTvMainActivity);
        registerScreenStatusReceivers();
    }

    private void registerScreenStatusReceivers(){
        ScreenStatusReciever mScreenStateReceiver = new ScreenStatusReciever();
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mTvMainActivity.getApplicationContext().registerReceiver(mScreenStateReceiver, screenStateFilter);
    }

    private static void registerIntentReceivers(final Context context) {
        //监听packge的安装、更新、卸载等变化
        mIntentFilter = new IntentFilter();
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        mIntentFilter.addDataScheme("package");
        mIntentFilter.addAction("android.intent.action.PACKAGE_ADDED");
        mIntentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        mIntentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
        mTvMainActivity.getApplicationContext().registerReceiver(mInstallingReceiver, mIntentFilter);
    }

    //escape a value for use inside a single-quoted JavaScript string literal
    private static String escapeJsString(String s){
        // Backslashes are doubled first so that the escapes added afterwards are not escaped
        // again. For example, it's becomes it\'s, and a\b becomes a\\b.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    public static void notifyInstallingMsg(String retMsg){
        if(mTvMainActivity != null){
            Log.i(TAG, "callback js func ret string:" + retMsg);
            // The message is wrapped as callback('...'), with the callback name taken from
            // mInstallingMsgCallback.
            mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(
                mInstallingMsgCallback + "('" + escapeJsString(retMsg) + "')");
        }
    }

    public void setAppInstallingMsgCallback(String callback){
        // A null or empty name keeps the previous callback, which at first is the iframe listener
        // default.
        if(callback != null && !callback.isEmpty())
            mInstallingMsgCallback = callback;
    }
    
    public static class appInstallingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "package action: " + intent.getAction());
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")){
                // The first 8 characters are the package: prefix, so package:com.example.app
                // yields com.example.app.
                String packageName = intent.getDataString().substring(8); //exam: package:cn.seldanix.qplayer
                // getAppIcon also writes the icon PNG to disk as a side effect. Name and icon fall
                // back to "" when the lookup fails.
                String retJson = "{\"appName\":\""+getAppName(context, packageName) + "\",\"appIcon\":\"" + getAppIcon(context, packageName)
                                +"\",\"isSystemApp\":\"" + isSystemApplicaton(context, packageName) + "\",\"packageName\":\"" + packageName + "\",\"action\":\"install\"}";
                Log.i(TAG, "installed app: " + retJson);
                notifyInstallingMsg(retJson);

                //if this launcher itself was installed, reboot device
                if(context.getPackageName().equals(packageName)){
                    Log.i(TAG, "new seldanix launcher was installed, will restart device!");
                    try{
                        PowerManager powerManager = (PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                        // If reboot throws, the catch finishes all activities and exits the
                        // process instead.
                        powerManager.reboot("");
                    }catch(Exception e){
                        Log.i(TAG, "kill seldanix launcher since reboot failed!");
                        mTvMainActivity.finishAll();
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }
           }

           // Only the package name is reported here, because the removed package can no longer be
           // queried. A PACKAGE_REPLACED broadcast matches the filter but is only logged by the
           // line at the top.
           if(intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")){
                String packageName = intent.getDataString().substring(8); //exam: package:cn.seldanix.qplayer
                String retJson = "{\"packageName\":\"" + packageName + "\",\"action\":\"uninstall\"}";
                Log.i(TAG, "uninstalled app: " + retJson);
                notifyInstallingMsg(retJson);
           }
        }
   }

   public static String getAppIcon(Context context, String packageName){
       try{
            PackageManager pm = context.getPackageManager();  
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0); 
            //icon  
            Bitmap bitmap = drawableToBitmap(info.loadIcon(pm));
            if (bitmap != null) {
                String picName = packageName + ".png";
                String mLocalBasePath = "/data/data/" + context.getPackageName() + "/installedAppIcons/";
                String filePath = mLocalBasePath + picName;
                DiskIOUtils.createDir(mLocalBasePath);
                DiskIOUtils.saveBitmap(context, bitmap, filePath);

                if(DiskIOUtils.isFileExist(filePath)){
                    return "file://" + filePath;
                }
            }
       }catch(Exception e){
            e.printStackTrace();
            Log.i(TAG, "getAppIcon() err: " + e);
       }
       return "";
    }

    /**
     * Returns "" when the package is not installed.
     */
    public static String getAppName(Context context, String packageName){
        String appName = "";  
        try{  
            PackageManager pm = context.getPackageManager();  
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);  
            appName = info.loadLabel(pm).toString();  
        }catch(PackageManager.NameNotFoundException e){  
            e.printStackTrace();    
        }  
         return appName; 
    }
    
    /**
     * Returns true when FLAG_SYSTEM is set, and false when it is clear or the package is unknown.
     */
    public static boolean isSystemApplicaton(Context context, String packageName) {  
        boolean isSystem = false;  
        try {  
            PackageManager pm = context.getPackageManager();  
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);  
            if((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0){//系统应用  
                isSystem = true;  
            }  
        } catch (PackageManager.NameNotFoundException e) {  
            e.printStackTrace();    
        }  
         return isSystem;  
    }  

    /**
     * Builds a JSON array string from a fresh getAllApps scan and stores the callback for the
     * later icon notice. A null or empty callback falls back to the iframe default. For three
     * apps, the loop emits {a},{b},{c}, with a comma after each entry but the last. An empty scan
     * gives [].
     */
    public static String getInstalledApps(Context context, String callback) {
        String jsonStr = "";
        if (callback != null && !callback.isEmpty())
            mApplistCallback = callback;
        else
            mApplistCallback = "iframe_page_cast_.contentWindow.installedApplistCallback";

        appList = getAllApps(context); //获取到该设备上已装的应用

        for (int i = 0; i < appList.size(); i++) {
            String appIconPath = "";
            String mLocalBasePath = "/data/data/" + context.getPackageName() + "/installedAppIcons/";
            String localIconPath = mLocalBasePath + appList.get(i).getPackageName() + ".png";
            // Only icons already saved by an earlier run are reported here. Icons for new apps
            // show as "" until the background save resends the list through mApplistCallback.
            if(DiskIOUtils.isFileExist(localIconPath)){
                appIconPath = "file://" + localIconPath;
            }

            if(i != appList.size()-1){            
                jsonStr += "{\"appName\":\"" + appList.get(i).getAppName() + "\",\"packageName\":\"" + appList.get(i).getPackageName() +
                        "\",\"versionName\":\"" + appList.get(i).getVersionName() + "\",\"versionCode\":\"" + appList.get(i).getVersionCode() +
                        "\",\"isSystemApp\":\"" + appList.get(i).isSystemApp() + "\",\"appIcon\":\"" + appIconPath + "\"},";
            }
            else {
                jsonStr += "{\"appName\":\"" + appList.get(i).getAppName() + "\",\"packageName\":\"" + appList.get(i).getPackageName() +
                        "\",\"versionName\":\"" +  appList.get(i).getVersionName() + "\",\"versionCode\":\"" + appList.get(i).getVersionCode() +
                        "\",\"isSystemApp\":\"" + appList.get(i).isSystemApp() + "\",\"appIcon\":\"" + appIconPath + "\"}";
            }
        }

        // The icons are written on a separate thread, so this array returns at once without
        // waiting for them.
        saveIconToLocalFilesystem(context);
        return "[" + jsonStr + "]";
    }

    /**
     * Always returns "" at once. The thread writes one PNG per app whose icon is a bitmap, then
     * calls sendLocalIconPathToJS so the page gets the updated paths. A failed write is logged and
     * the loop moves on to the next app.
     */
    private static String saveIconToLocalFilesystem(final Context context){
        new Thread(new Runnable(){
            @Override
            public void run(){
                // one list throughout: a later getInstalledApps() replaces the shared one
                List<AppInfo> appList = SeldanixLauncherHelper.appList;
                for(int i = 0; i < appList.size(); i++){
                    Bitmap bitmap = drawableToBitmap(appList.get(i).getIcon());
                    if(bitmap != null){
                        String picName = appList.get(i).getPackageName() + ".png";
                        try {
                            String mLocalBasePath = "/data/data/" + context.getPackageName() + "/installedAppIcons/";
                            String filePath = mLocalBasePath + picName;
                            DiskIOUtils.createDir(mLocalBasePath);
                            DiskIOUtils.saveBitmap(context, bitmap, filePath);
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i(TAG, "saveIconToLocalFilesystem() err: " + e);
                        }
                    }
                }

                sendLocalIconPathToJS(context);
            }
        }).start();
        return "";
    }

    /**
     * Apps whose icon file is missing are left out of the array; a trailing comma left by such an
     * app at the end is dropped.
     */
    public static void sendLocalIconPathToJS(Context context){
        // one list throughout: a later getInstalledApps() replaces the shared one
        List<AppInfo> appList = SeldanixLauncherHelper.appList;
        // Unlike getInstalledApps, an app without an icon file is left out here rather than listed
        // with an empty icon.
        String jsonStr = "";
        String mLocalBasePath = "/data/data/" + context.getPackageName() + "/installedAppIcons/";
        for(int i = 0; i < appList.size(); i++){
            String picNameLocalPath = mLocalBasePath + appList.get(i).getPackageName() + ".png";
            String picNameHTMLPath = "file://" + picNameLocalPath;
            if(DiskIOUtils.isFileExist(picNameLocalPath)){
                if(i != appList.size()-1){
                    jsonStr = jsonStr + "{\"appName\":\"" + appList.get(i).getAppName() + "\",\"packageName\":\"" + appList.get(i).getPackageName() + 
                                "\",\"versionName\":\"" + appList.get(i).getVersionName() + "\",\"versionCode\":\"" + appList.get(i).getVersionCode() 
                                + "\",\"isSystemApp\":\"" + appList.get(i).isSystemApp() 
                                + "\",\"appIcon\":\"" + picNameHTMLPath + "\"},";
                }
                else{
                    jsonStr = jsonStr + "{\"appName\":\"" + appList.get(i).getAppName() + "\",\"packageName\":\"" + appList.get(i).getPackageName() + 
                                "\",\"versionName\":\"" + appList.get(i).getVersionName() + "\",\"versionCode\":\"" + appList.get(i).getVersionCode() 
                                + "\",\"isSystemApp\":\"" + appList.get(i).isSystemApp()
                                + "\",\"appIcon\":\"" + picNameHTMLPath + "\"}";
                }
            }
            else    
                Log.e(TAG, "sendLocalIconPathToJS() err: can't find icon " + picNameLocalPath);
        }

        if(jsonStr.endsWith(","))
            jsonStr = jsonStr.substring(0, jsonStr.length() - 1);
        jsonStr = "[" + jsonStr + "]";                                    
        Log.i(TAG, "sendLocalIconPathToJS() ret string: " + jsonStr);
        // This runs on whatever thread calls it, which is the icon-saving worker when it is
        // reached through saveIconToLocalFilesystem.
        mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(
            mApplistCallback + "('" + escapeJsString(jsonStr) + "')");
    }

    /**
     * Returns null when the drawable is null or not a BitmapDrawable, because the failed cast or
     * call is caught and logged.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {  
        Bitmap bitmap = null;  
        try {  
                BitmapDrawable bd = (BitmapDrawable) drawable;  
                bitmap = bd.getBitmap();  
        } catch (Exception e) {  
            Log.e(TAG, "drawableToBitmap err: " + e);
        }  
        return bitmap;  
    }  
      
  
    /**
     * Skips this app's own package and cn.seldanix.qcastmonitor. If version lookup fails, versionCode
     * stays 0 and versionName stays "".
     */
    public static List<AppInfo> getAllApps(Context context) {  
        List<AppInfo> list = new ArrayList<AppInfo>();
        PackageManager packageManager = context.getPackageManager();  
        // Return a List of all packages that are installed on the device.  
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);  
        // Every installed package is scanned, including system ones. Each entry is filled in
        // before the skip check at the end.
        for (PackageInfo info : packageInfos) {
            AppInfo myAppInfo = new AppInfo();
            String packageName = info.packageName;  
            ApplicationInfo appInfo = info.applicationInfo;  
            Drawable icon = appInfo.loadIcon(packageManager);  

            int verCode = 0;
            String verName = "";
            try {
                // The package info is fetched again for the version. If the package vanishes
                // between the scan and this lookup, the version fields keep their defaults.
                verCode = packageManager.getPackageInfo(packageName, 0).versionCode;  
                verName = packageManager.getPackageInfo(packageName, 0).versionName;  
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();   
                Log.i(TAG, "getAllApps() err: " + e);
            }  
            String appName = appInfo.loadLabel(packageManager).toString();
            
            myAppInfo.setPackageName(packageName);
            myAppInfo.setAppName(appName);
            myAppInfo.setVersionCode(verCode);
            myAppInfo.setVersionName(verName);
            myAppInfo.setIcon(icon);
            // The stored flag is the opposite of isNonSystemApp.
            if (isNonSystemApp(appInfo))
                myAppInfo.setSystemApp(false);
            else
                myAppInfo.setSystemApp(true);
            if (!context.getPackageName().equals(packageName)&&!packageName.equals("cn.seldanix.qcastmonitor"))
                list.add(myAppInfo);
        }
        return list;
    }


    private static boolean isNonSystemApp(ApplicationInfo info) {
        return (info.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    public static void getDeviceAndUserInfo(final Context context, final String deviceId, final String manufacturer){
        // The fetch runs only when the configured landing type contains launcher and the
        // manufacturer contains one fixed vendor string, both compared in lower case. Otherwise
        // the call does nothing.
        if(ReleaseTvConfig.getConfig(context).getLandingAsType().toLowerCase().contains("launcher") && 
            ReleaseTvConfig.getConfig(context).getManufacture().toLowerCase().contains("hengda")){
            new Thread(new Runnable(){
                @Override
                public void run(){
                    boolean retStatus = false;

                    try{
                        //construct post data
                        List<NameValuePair> nameValuelist = new ArrayList<NameValuePair>();
                        nameValuelist.add(new BasicNameValuePair("deviceId", deviceId));
                        nameValuelist.add(new BasicNameValuePair("manufacturer", manufacturer));
                        
                        //send http post request
                        String deviceAndUserInfo = HttpCommunication.getStringFromPost(mGetDeviceAndUserInfoAddr, nameValuelist);
                        // A null or blank reply leaves the cached value and preferences unchanged,
                        // and retStatus stays false, so no callback fires.
                        if(deviceAndUserInfo != null)
                            deviceAndUserInfo = deviceAndUserInfo.trim();
                        Log.i(TAG, "getDeviceAndUserInfo() deviceAndUserInfo: " + deviceAndUserInfo);
                        if(deviceAndUserInfo != null && !deviceAndUserInfo.isEmpty()){
                            mDeviceAndUserInfo = deviceAndUserInfo;
                            retStatus = saveDataToSharedPreferences(context, mPrefName, mPrefName, deviceAndUserInfo);
                        }

                        // retStatus is true only when commit succeeded. In that case the pending
                        // callback is cleared, so a later refresh needs a new callback name before
                        // it notifies the page again.
                        if(retStatus){
                            if(mDeviceAndUserInfoCallback != "")
                                mTvMainActivity.quickGet(ContentViewProxy.class).evaluateJavaScript(
                                mDeviceAndUserInfoCallback + "('" + escapeJsString(deviceAndUserInfo) + "')");
                                mDeviceAndUserInfoCallback = "";
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                        Log.i(TAG, "getDeviceAndUserInfo err: " + e); 
                    }
                }
            }).start();
        }
    }

    //save data into shared preferences
    private static boolean saveDataToSharedPreferences(Context context, String fileName, String type, String content){
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE); 
        SharedPreferences.Editor edit = sharedPreferences.edit();
        
        edit.putString(type, content);
        return edit.commit();
    }

    //read data from shared preferences
    public static String readDataFromSharedPreferences(Context context, String fileName, String type){
        String value = "";
        SharedPreferences sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE); 
        // Returns "" when nothing was ever saved under this key.
        value = sharedPreferences.getString(type, "");
        return value;
    }

    public static void getDeviceAndUserInfoWrapper(Context context){
        try{
            // This expects a JSON object with uuid and vendor string fields. A missing field or
            // bad JSON is caught and logged, and an empty value skips the fetch.
            JSONObject jsonObj = new JSONObject(SystemInfo.getVendorAndUUID(context));
            String deviceId =  jsonObj.getString("uuid");
            String manufacturer = jsonObj.getString("vendor");
            if(!deviceId.isEmpty() && !manufacturer.isEmpty()){
                getDeviceAndUserInfo(context, deviceId, manufacturer);
            }
            
        }catch(JSONException e){
            e.printStackTrace();
            Log.e(TAG, "updateDeviceAndUserInfo err: " + e);
        }
    }
    
    /**
     * Stores the callback first, so the background fetch started next can find it. A null or empty
     * callback keeps any earlier one.
     */
    public static void updateDeviceAndUserInfo(Context context, String callback){
        if(callback != null && !callback.isEmpty())
            mDeviceAndUserInfoCallback = callback;
        getDeviceAndUserInfoWrapper(context);
    }

    /**
     * The in-memory value from this process's last successful fetch wins. Otherwise the value
     * saved in preferences is read, which is "" if none exists.
     */
    public static String directGetDeviceAndUserInfo(Context context){
        String retStr;

        if(mDeviceAndUserInfo != null && mDeviceAndUserInfo != "")
            retStr = mDeviceAndUserInfo;
        else
            retStr = readDataFromSharedPreferences(context, mPrefName, mPrefName);
            
        if(retStr != null)
            retStr = retStr.trim();
            
        return retStr;
    }

    /**
     * This is an inner class, so each instance is tied to the helper that registered it. It reads
     * the activity through the shared static field.
     */
    public class ScreenStatusReciever extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i(TAG, "Screen went OFF");
            }
            else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i(TAG, "Screen went ON");
                //kill custom launcher after screen on if using launcher app
                if(ReleaseTvConfig.getConfig(mTvMainActivity.getApplicationContext()).getLandingAsType().toLowerCase().contains("launcher")){
                    mTvMainActivity.finishAll();
                    System.exit(0);
                    android.os.Process.killProcess(android.os.Process.myPid()); 
                }
            }
        }
    }
      
    /**
     * 封装手机包信息的对象
     */  
    public static class AppInfo {  
  
        private long codesize;  
        private Drawable icon;  
        private String appName;  
        private String packageName;  
        private boolean isSystemApp;  
        private int versionCode;
        private String versionName;
        public long getCodesize() {  
            return codesize;  
        }  
  
        public void setCodesize(long codesize) {  
            this.codesize = codesize;  
        }  
  
        public Drawable getIcon() {  
            return icon;  
        }  
  
        public void setIcon(Drawable icon) {  
            this.icon = icon;  
        }  
  
        public String getAppName() {  
            return appName;  
        }  
  
        public void setAppName(String appName) {  
            this.appName = appName;  
        }  
        
        public int getVersionCode() {  
            return versionCode;  
        }  
  
        public void setVersionCode(int verCode) {  
            this.versionCode = verCode;  
        }  

        public String getVersionName() {  
            return versionName;  
        }  
  
        public void setVersionName(String verName) {  
            this.versionName = verName;  
        }  
  
        public String getPackageName() {  
            return packageName;  
        }  
  
        public void setPackageName(String packageName) {  
            this.packageName = packageName;  
        }  

        public boolean isSystemApp() {  
            return isSystemApp;  
        }  
  
        public void setSystemApp(boolean isSys) {  
            this.isSystemApp = isSys;  
        }  
  
    } 
}
