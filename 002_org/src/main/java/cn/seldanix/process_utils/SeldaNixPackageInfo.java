/*
 * Reads the app's own package information and manifest metadata, and finds an installed app whose
 * metadata names a known content id. Self package lookups go through a replaceable SelfPackageInfo
 * provider, by default PackageManager with activities and metadata, and setSelfPackageInfo swaps
 * it. Both metadata getters look in a primary bundle first, use the provider's bundle when the key
 * is absent, then convert through getMetaData by the default value's type.
 */
package cn.seldanix.process_utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

public class SeldaNixPackageInfo {

    private static final String TAG = "SeldaNixPackageInfo";

    public interface SelfPackageInfo {
        PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException;
    }

    private static SelfPackageInfo mPackageInfo = new SelfPackageInfo() {
        @Override
        public PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException  {
            PackageManager pm = context.getPackageManager();
            // Both flags are needed: activities for the activity fallback scan, metadata for the
            // bundles it reads.
            return pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
        }
    };

    public static void setSelfPackageInfo(SelfPackageInfo pkginfo) {
        // Affects every later getSelfPackageInfo call, including the fallbacks in both metadata
        // getters.
        mPackageInfo = pkginfo;
    }

    public static PackageInfo getSelfPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return mPackageInfo.getPackageInfo(context);
    }

    public static <T> T getSelfApplicationMetaData(Context context, String key, T defval) throws PackageManager.NameNotFoundException {

        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        Bundle bundle = ai.metaData;
        Object object = bundle.get(key);
        // The fallback replaces the bundle without checking that the key is there, so getMetaData
        // may still return the default.
        if (object == null) {
            PackageInfo package_info = getSelfPackageInfo(context);
            bundle = package_info.applicationInfo.metaData;
        }
        return getMetaData(bundle, key, defval);
    }

    public static <T> T getSelfActivityMetaData(Activity activity, String key, T defval) throws PackageManager.NameNotFoundException {
        Bundle bundle = null;
        Object object = null;
        // Any lookup failure is swallowed so the provider fallback below still runs; bundle may
        // stay null.
        try {
            ActivityInfo ai = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
            bundle = ai.metaData;
            object = bundle.get(key);
        } catch (Exception e) {
        }
        if (object == null) {
            PackageInfo package_info = getSelfPackageInfo(activity);
            // Matches on both package name and class name; with no match, bundle keeps its earlier
            // value.
            for (ActivityInfo ainfo : package_info.activities) {
                if (activity.getPackageName().equals(ainfo.packageName) &&
                        activity.getClass().getName().equals(ainfo.name)) {
                    bundle = ainfo.metaData;
                    break;
                }
            }
        }
        return getMetaData(bundle, key, defval);
    }

    /**
     * Picks the getter from defval's runtime class, so defval must not be null; for example defval
     * 5 calls getInt(key, 5) and yields 5 when the key is missing. Only Integer, String and
     * Boolean are handled, and any other type yields null.
     */
    private static <T> T getMetaData(Bundle bundle, String key, T defval) {
        if (bundle == null) return defval;
        Class<?> cls = defval.getClass();
        Object data = null;
        if (cls == Integer.class) {
            int ivalue = bundle.getInt(key, (Integer)defval);
            data = ivalue;
        } else if (cls == String.class) {
            data = bundle.getString(key, (String)defval);
        } else if (cls == Boolean.class) {
            data = bundle.getBoolean(key, (Boolean)defval);
        }

        return (T)data;
    }

    /**
     * Scans installed apps for a SeldaNixContentId metadata value in the candidate list below and
     * returns the one with the lowest list index, or null if none match.
     */
    public static ApplicationInfo getValidSeldaNixHall(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        List<ApplicationInfo> ai_list = ctx.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        ApplicationInfo candidate_package = null;
        // Holds the index in candidate_id_list of the best match so far; -1 means none found.
        int candidate_level = -1;
        // earlier entries are preferred
        String[] candidate_id_list = new String[] {
                "SeldaNixHall",
                "light_app",
        };
        for (int i = 0; i < ai_list.size(); ++i) {
            Bundle ai_bundle = ai_list.get(i).metaData;
            if (ai_bundle != null && ai_bundle.getString("SeldaNixContentId") != null) {
                String content_id = ai_bundle.getString("SeldaNixContentId");
                int level = -1;
                for (int j = 0; j < candidate_id_list.length; ++j) {
                    if (content_id.equals(candidate_id_list[j])) {
                        level = j;
                        break;
                    }
                }
                if (level >= 0) {
                    Log.i(TAG, "getValidSeldaNixHall(): found SeldaNix..Hall pacakge=" + ai_list.get(i).packageName);
                    // A lower index replaces the current pick. For example, an app with light_app
                    // (level 1) is replaced by a later one with SeldaNixHall (level 0). On equal
                    // levels the first app in list order is kept.
                    if (candidate_package == null || level < candidate_level) {
                        candidate_package = ai_list.get(i);
                        candidate_level = level;
                    }
                }
            }
        }
        if (candidate_package != null) {
            Log.i(TAG, "getValidSeldaNixHall(): found best SeldaNix..Hall pacakge=" + candidate_package.packageName);
        }
        return candidate_package;
    }

    private static boolean appInstalledOrNot(PackageManager pm, String pacakge_name) {
        boolean app_installed = false;
        try {
            // Success means installed; only NameNotFoundException is treated as not installed.
            pm.getPackageInfo(pacakge_name, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch(PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
