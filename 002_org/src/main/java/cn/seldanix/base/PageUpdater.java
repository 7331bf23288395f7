/*
 * Base for a page whose files are one LocalJs item in the shared manager, named by the alias.
 * Subclasses supply the homepage URL and an update hook, set the default update folder, and call
 * extractFromAsset to install the bundled <alias>.cfg and <alias>_<version>.zip. The URL and
 * version are computed once, on first use by getUrl, getVersion or softwareUpdate, and then
 * cached. Each update starts a new thread that runs onSoftwareUpdate and then hands the request to
 * the manager.
 */
package cn.seldanix.base;

import android.content.Context;

public abstract class PageUpdater {
	private static final String TAG = "PageUpdater";
	protected Context mContext;
	protected LocalJsManager mLocalJsManager = null;
	private String mValidHomepageUrl = null;
	/**
	 * Cached by preparePageProperty and not recomputed after an update, so getVersion keeps the
	 * version seen at first use.
	 */
	private int mValidHomepageVersion = -1;
	private boolean mPropertyPrepared = false;
	private String mUpdateFolderUrl = null;
	private String mAlias = null;
	/**
	 * Written by the result callbacks, which LocalJs posts to the main thread, and read from any
	 * thread; the variant with a JS function never sets it.
	 */
	private volatile boolean mBootupUpdatingDone = false;

	public interface UpdateCallbacks extends LocalJs.UpdateCallbacks {
	}

	
	public PageUpdater(Context ctx, LocalJsManager js_manager, String alias) {
		mContext = ctx;
		mLocalJsManager = js_manager;
		mAlias = alias;
	}

	/**
	 * Example: alias home uses the assets home.cfg and home_%VERSION%.zip.
	 */
	protected void extractFromAsset(boolean force_override) {
		mLocalJsManager.loadFromAsset(mAlias, mAlias+".cfg", mAlias+"_%VERSION%.zip", force_override);
	}
	
	public String getUrl() {
		if (!mPropertyPrepared) {
			preparePageProperty();
		}
		return mValidHomepageUrl;
	}

	public int getVersion() {
		if (!mPropertyPrepared) {
			preparePageProperty();
		}
		return mValidHomepageVersion;
	}

	/**
	 * A non-null other_update_folder overrides the folder from setSoftwareUpdateInfo, and the
	 * results go to the named JS function.
	 */
	public void softwareUpdate(final String other_update_folder, final String callback_js_func) {
		if (!mPropertyPrepared) {
			preparePageProperty();
		}
		// onSoftwareUpdate runs on this new thread, off the caller's thread, before the request
		// reaches the manager.
		new Thread(new Runnable() {
			@Override
			public void run() {
				onSoftwareUpdate();
				String update_folder = mUpdateFolderUrl;
				if (other_update_folder != null) {
					update_folder = other_update_folder;
				}
				mLocalJsManager.softwareUpdate(mAlias, update_folder, callback_js_func);
			}
		}).start();
	}

	/** The same, with the outcome to the callbacks (none when null); the first one ends boot updating. */
	public void softwareUpdate(final String other_update_folder, final UpdateCallbacks callbacks) {
		if (!mPropertyPrepared) {
			preparePageProperty();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				onSoftwareUpdate();
				String update_folder = mUpdateFolderUrl;
				if (other_update_folder != null) {
					update_folder = other_update_folder;
				}
				mLocalJsManager.softwareUpdate(mAlias, update_folder, new LocalJs.UpdateCallbacks() {
					@Override
					public void onSuccess(boolean has_new_version) {
						mBootupUpdatingDone = true;
						if (callbacks != null) {
							callbacks.onSuccess(has_new_version);
						}
					}

					@Override
					public void onError(int reason, String describ) {
						mBootupUpdatingDone = true;
						if (callbacks != null) {
							callbacks.onError(reason, describ);
						}
					}
				});
			}
		}).start();
	}

	public boolean isBootupUpdatingDone() {
		return mBootupUpdatingDone;
	}
	
	protected void setAlias(String alias) {
		mAlias = alias;
	}
	
	protected void setSoftwareUpdateInfo(String update_folder_url) {
		mUpdateFolderUrl = update_folder_url;
	}
	
	/**
	 * The version is -1 when the manager has no item for the alias.
	 */
	private void preparePageProperty() {
		mValidHomepageUrl = buildHomepageUrl();
		mValidHomepageVersion = mLocalJsManager.getVersion(mAlias);
		mPropertyPrepared = true;
    }
	
	// Sub classes should override these functions
	protected abstract String buildHomepageUrl();
	/**
	 * Called on the update thread just before each update request is sent to the manager.
	 */
	protected abstract void onSoftwareUpdate();
}
