/*
 * Downloads an XML release catalogue, finds the release matching the installed core version on the
 * closest matching branch, and follows preid links to build the ordered chain of newer releases
 * plus a CPU/SDK-specific patch app name. The detail methods then download one XML per release,
 * turn each library element into JSON and merge all steps into one entry per library name.
 * parseRelatedInfo must run first, because it sets mBaseUrl, mCurrReleaseInfo, mPatchInfoList and
 * mPatchAppName, which parseCurrDetailInfo and parsePatchDetailInfos then read before filling
 * mPatchDetailsMap. Every failure records its code and text through FailedReason and returns a
 * negative code: -2 download, -6 XML parse, -7 bad content, -8 no current release, -9 no patch
 * app.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.base_utils.DiskIOUtilsEx;
import cn.seldanix.dyload_base.base_utils.XPathUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DUReleaseInfoParser {
	
	private Context mContext = null;
	/**
	 * Directory for the per-release detail XMLs; the catalogue itself goes to the directory from
	 * AutoUpdateBaseInfo.getAutoUpdateCacheDir instead.
	 */
	private String mCacheDir = null;
	
	/**
	 * Absolute URL prefix that detail XML URLs are resolved against; set only by parseRelatedInfo.
	 */
	private String mBaseUrl = null;
	private boolean mSilentUpdate = false;
	private boolean mStraightUpdate = false;
	private String mCurrReleaseId = null;
	/**
	 * Release element for the installed version, as built by convertReleaseInfo;
	 * parseCurrDetailInfo adds "name", "local_path" and "libraries" to this same object.
	 */
	private JSONObject mCurrReleaseInfo = null;
	/**
	 * Releases newer than the current one, oldest first; null when none exists, which is what
	 * isLatestVersion reports.
	 */
	private JSONArray mPatchInfoList = null;
	private JSONArray mPatchDetailsMap = null;
	private String mPatchAppName = null;
	
	/**
	 * Fixed name the downloaded catalogue is renamed to, so the reuse check in parseRelatedInfo
	 * can find it on a later call.
	 */
	private final String mCachedFileName = "diffupdate-relatedinfo.xml";
	
	private final static String TAG = "dyload.autoupdate";
	
	public DUReleaseInfoParser(Context context, String cache_dir) {
		
		mContext = context;
		mCacheDir = cache_dir;
	}
	
	/**
	 * Returns 0 both when updates were found and when the installed version is already the newest;
	 * callers tell these apart with isLatestVersion.
	 */
	public int parseRelatedInfo(String info_url, String cached_url) throws Exception {
		
		int ret = 0;
		int failed_status_code = 0;
		
		String version_no = AutoUpdateBaseInfo.getSeldaNixCoreVersion(mContext);
		
		Log.d(TAG, "get and parse " + info_url);
		
		String local_dir = AutoUpdateBaseInfo.getAutoUpdateCacheDir(mContext);
		
		// reuse the cached related info file only if it came from the same url
		if ( ! ( cached_url != null 
				&& cached_url.equals(info_url)
				&& DiskIOUtilsEx.isFileReadable(local_dir + "/" + mCachedFileName) ) )
		{
			// The download list holds a single entry with only a url; after the download the code
			// reads "local_path" back from the same object.
			JSONArray rel_info_array = new JSONArray();
			
			JSONObject rel_info = new JSONObject();
			rel_info.put("url", info_url);
			rel_info_array.put(rel_info);
			
			// A null base URL is passed here, so info_url is used as a full URL.
			ret = new BulkDownload().syncDownload(
					null, 
					local_dir, 
					rel_info_array);
			if (ret != 0) {
				
				Log.e(TAG, "failed to download related info xml file.");
				failed_status_code = -2;
				
				FailedReason.setDiffFailedReason(failed_status_code,
						"get related info failed. info:" + rel_info.toString());
				
				return failed_status_code;
			}
			
			// Renaming to the fixed name lets the next call with the same cached_url skip the
			// download.
			DiskIOUtilsEx.renameFile(
					rel_info.getString("local_path"), 
					local_dir + "/" + mCachedFileName);
		}
		
		// Parsed from the fixed name, so this works the same whether the file was just downloaded
		// or reused.
		Document relatedinfo_doc = XPathUtils.parseXml("file://" + local_dir + "/" + mCachedFileName);
		if (relatedinfo_doc == null) {
			
			Log.e(TAG, "parse " + info_url + " failed.");
			failed_status_code = -6;
			
			FailedReason.setDiffFailedReason(failed_status_code,
					"parse xml failed. url:" + info_url);
			
			return failed_status_code;
		}
		
		Log.d(TAG, "get and base path from " + info_url);
		
		String xpath = "/root/related/basepath";
		String basepath = XPathUtils.getNodeTextContent(relatedinfo_doc, xpath);
		if (basepath == null) {
			
			failed_status_code = -7;
			
			FailedReason.setDiffFailedReason(failed_status_code,
					"get xml basepath failed. url:" + info_url
					+ " content:" + XPathUtils.convXmlToStringCut512Byte(relatedinfo_doc));
			
			return failed_status_code;
		}
		String subtype = AutoUpdateBaseInfo.getDiffUpdateDebugType(mContext);
		// Every occurrence of "release" in the path is replaced, e.g. "/release/core/" with
		// subtype "beta" becomes "/beta/core/".
		if (subtype != null && ! subtype.equals("release"))
			basepath = basepath.replace("release", subtype);
		
		if (basepath.startsWith("http://") || basepath.startsWith("https://")) {
			mBaseUrl = basepath;
		} else {
			
			// relative basepath: prepend the scheme and host of info_url
			int index = info_url.indexOf("/", info_url.indexOf("://") + 3);
			if (index < 0){
				
				failed_status_code = -7;
				
				FailedReason.setDiffFailedReason(failed_status_code,
						"basepath format failed. url:" + info_url + " basepath:" + basepath);
				
				return failed_status_code;
			}
			
			mBaseUrl = info_url.substring(0, index) + basepath;
		}
		
		Log.d(TAG, "get and convert branch hierarchy from " + info_url);
		
		JSONArray branch_hierarchy = getBranchHierarchy(relatedinfo_doc);
		if (branch_hierarchy == null) {
			
			Log.e(TAG, "get branch hierarchy failed.");
			failed_status_code = -7;
			
			FailedReason.setDiffFailedReason(failed_status_code,
					"getBranchHierarchy failed. url:" + info_url
					+ " branch_name:" + AutoUpdateBaseInfo.getSeldaNixCoreBranchName());
			
			return failed_status_code; 
		}
		
		Log.d(TAG, "check current version and release id from " + info_url);
		
		// The hierarchy runs from the matched branch out to its enclosing branches, so the most
		// specific branch holding this version wins.
		for (int index = 0; index < branch_hierarchy.length(); index++) {
			
			xpath = "/root/related/releases/release[@version='" + version_no + "' and @branch='"
					+ branch_hierarchy.getJSONObject(index).getString("name") + "']";
			
			Node branch_node = XPathUtils.getNode(relatedinfo_doc, xpath);
			if (branch_node != null) {
				
				mCurrReleaseInfo = convertReleaseInfo(branch_node);
				mCurrReleaseId = mCurrReleaseInfo.getString("id");
				
				break;
			}
		}
		// Still null here when no branch in the hierarchy has a release element for this version.
		if (mCurrReleaseId == null || mCurrReleaseId.isEmpty()) {
			
			Log.e(TAG, "can't get old version id.");
			failed_status_code = -8;
			
			FailedReason.setDiffFailedReason(failed_status_code,
					"check current version and release id failed. url:" + info_url
					+ " branch_name:" + AutoUpdateBaseInfo.getSeldaNixCoreBranchName()
					+ " version:" + version_no);
			
			return failed_status_code; 
		}
		
		Log.d(TAG, "get patch application from " + info_url);
		
		String cpu = Build.CPU_ABI;
		// Only the part before the first dash is kept, e.g. "armeabi-v7a" becomes "armeabi", which
		// is the form matched against the cpu attribute.
		int dash = cpu.indexOf('-');
		if (dash >= 0)
			cpu = cpu.substring(0, dash);
		int sdk = Build.VERSION.SDK_INT;
		xpath = "/root/related/patchapps/patchapp" + "[@cpu='" + cpu + "' and @sdk='" + sdk + "']";
		mPatchAppName = XPathUtils.getNodeTextContent(relatedinfo_doc, xpath);
		// Falls back to any patchapp entry for the CPU when none names this exact SDK level.
		if (mPatchAppName == null) {
			
			xpath = "/root/related/patchapps/patchapp" + "[@cpu='" + cpu + "']";
			mPatchAppName = XPathUtils.getNodeTextContent(relatedinfo_doc, xpath);
		}
		if (mPatchAppName == null || mPatchAppName.isEmpty()) {
			
			Log.e(TAG, "can't get patch app name.");
			failed_status_code = -9;
			
			FailedReason.setDiffFailedReason(failed_status_code,
					"get patch app name failed. url:" + info_url
					+ " CPU:" + cpu + " SDK:" + sdk
					+ " branch_name:" + AutoUpdateBaseInfo.getSeldaNixCoreBranchName()
					+ " branch_hierarchy:" + branch_hierarchy.toString());
			
			return failed_status_code;
		}
		mPatchAppName = mPatchAppName.trim();
		
		Log.d(TAG, "get and convert patch list info from " + info_url);
		
		// A null list means no release has the current id as its preid, so the update stops here
		// with 0.
		mPatchInfoList = getPatchInfoList(relatedinfo_doc, branch_hierarchy);
		if (mPatchInfoList == null)
			return ret;
		
		// Silent only when no step in the chain demands enforcement; a single "straight" step
		// turns straight update on, and this loop never turns it off.
		mSilentUpdate = true;
		for (int index = 0; index < mPatchInfoList.length(); index++) {
			
			if (mPatchInfoList.getJSONObject(index).optBoolean("enforcement") == true)
				mSilentUpdate = false;
			if (mPatchInfoList.getJSONObject(index).optBoolean("straight") == true)
				mStraightUpdate = true;
		}
		
		Log.d(TAG, "mPatchInfoList = " + mPatchInfoList.toString());
		
		return ret;
	}
	
	/**
	 * Requires a successful parseRelatedInfo, since it dereferences mCurrReleaseInfo and downloads
	 * against mBaseUrl.
	 */
	public int parseCurrDetailInfo() throws Exception {
		
		int ret = 0;
		int failed_status_code = 0;
		
		Log.d(TAG, "downloading detail info xml file.");
		
		String name = BulkDownload.convertPathToLocalName(
				mCurrReleaseInfo.getString("url"));
		// The local name derived from the URL is stored on the release object itself, which is the
		// entry passed to syncDownload.
		mCurrReleaseInfo.put("name", name);
		
		JSONArray curr_info_array = new JSONArray();
		curr_info_array.put(mCurrReleaseInfo);
		
		ret = new BulkDownload().syncDownload(
				mBaseUrl, 
				mCacheDir, 
				curr_info_array);
		if (ret != 0) {
			
			Log.e(TAG, "failed to download detail info xml file.");
			failed_status_code = -2;
			
			FailedReason.setDiffFailedReason(failed_status_code,
					"get detail info failed. baseurl:" + mBaseUrl
					+ " info:" + curr_info_array.toString());
			
			return failed_status_code;
		}
		
		// The code relies on the download having set "local_path" on mCurrReleaseInfo.
		String info_url = "file://" + mCurrReleaseInfo.getString("local_path");
		Document doc = XPathUtils.parseXml(info_url);
		if (doc == null) {
			
			Log.e(TAG, "parse " + mCurrReleaseInfo.getString("url") + " failed.");
			failed_status_code = -6;
			
			FailedReason.setDiffFailedReason(failed_status_code,
					"parse detail xml failed. url:" + info_url);
			
			return failed_status_code;
		}
		
		// All libraries are kept (add_patch_only false), because the whole current release is
		// rebuilt rather than patched.
		ret = appendPatchDetails(doc, mCurrReleaseInfo, false);
		if (ret != 0) {
			
			Log.e(TAG, mCurrReleaseInfo.getString("url") + " format is not correct.");
			failed_status_code = -7;
			
			FailedReason.setDiffFailedReason(failed_status_code,
					"parse patch details failed. url:" + info_url
					+ " content:" + XPathUtils.convXmlToStringCut512Byte(doc));
			
			return failed_status_code;
		}
		
		// This path always forces straight update, whatever the catalogue flags said.
		setStraightUpdate(true);
		
		Log.d(TAG, "checking download result and make patch map.");
		
		// With a single release in the list, each library ends with currmd5 equal to its premd5
		// and latestmd5 equal to its sufmd5.
		mPatchDetailsMap = checkAndMakePatchMap(curr_info_array);
		if (mPatchDetailsMap == null) {
			
			Log.e(TAG, "failed to make patch map.");
			failed_status_code = -7;
			
			FailedReason.setDiffFailedReason(failed_status_code,
					"check patch details failed. url:" + info_url
					+ " info:" + curr_info_array.toString());
			
			return failed_status_code;
		}
		
		return ret;
	}
	
	/**
	 * mPatchInfoList is dereferenced in the loop and in the error text, so call this only after
	 * isLatestVersion has returned false. When parse_patch_only is true, libraries without a
	 * patchname element are dropped from each release.
	 */
	public int parsePatchDetailInfos(boolean parse_patch_only) throws Exception {
		
		int ret = 0;
		int failed_status_code = 0;
		
		Log.d(TAG, "downloading all detail info xml files.");
		
		ret = AutoUpdateBaseInfo.bulkDownloadSync (
				mPatchInfoList, 
				mBaseUrl, 
				mCacheDir,
				null);
		if (ret != 0) {
			
			Log.e(TAG, "failed to download detail info xml files.");
			failed_status_code = -2;
			
			FailedReason.setDiffFailedReason(failed_status_code,
					"get detail infos failed. baseurl:" + mBaseUrl
					+ " info:" + mPatchInfoList.toString());
			
			return failed_status_code;
		}
		
		Log.d(TAG, "parse and convert patch details from detail info xml files.");
		
		// Every release in the chain must parse and validate; the first bad one aborts the whole
		// run with no map built.
		for (int index = 0; index < mPatchInfoList.length(); index++) {
			
			JSONObject patch_info = mPatchInfoList.getJSONObject(index);
			
			String info_url = "file://" + patch_info.getString("local_path");
			Document doc = XPathUtils.parseXml(info_url);
			if (doc == null) {
				
				Log.e(TAG, "parse " + patch_info.getString("url") + " failed.");
				failed_status_code = -6;
				
				FailedReason.setDiffFailedReason(failed_status_code,
						"parse patch info failed. url:" + info_url);
				
				return failed_status_code;
			}
			
			ret = appendPatchDetails(doc, patch_info, parse_patch_only);
			if (ret != 0) {
				
				Log.e(TAG, patch_info.getString("url") + " format is not correct.");
				failed_status_code = -7;
				
				FailedReason.setDiffFailedReason(failed_status_code,
						"append patch details failed. url:" + info_url
						+ " content:" + XPathUtils.convXmlToStringCut512Byte(doc));
				
				return failed_status_code;
			}
		}
		
		// Keeping all libraries means full files are used, so straight update is forced on;
		// patch-only mode leaves the flag set by parseRelatedInfo.
		if (parse_patch_only == false)
			setStraightUpdate(true);
		
		Log.d(TAG, "checking download result and make patch map.");
		
		mPatchDetailsMap = checkAndMakePatchMap(mPatchInfoList);
		if (mPatchDetailsMap == null) {
			
			Log.e(TAG, "failed to make patch map.");
			failed_status_code = -7;
			
			FailedReason.setDiffFailedReason(failed_status_code,
					"check patch details failed. info:" + mPatchInfoList.toString());
			
			return failed_status_code;
		}
		
		return ret;
	}
	
	public String getBaseUrl() {
		
		return mBaseUrl;
	}
	
	public boolean isLatestVersion() {
		
		// True only when parseRelatedInfo found no newer release, or never got as far as building
		// the list.
		return ( mPatchInfoList == null ? true : false );
	}
	
	public void setSilentUpdate(boolean enable) {
		
		mSilentUpdate = enable;
	}
	
	public void setStraightUpdate(boolean enable) {
		
		mStraightUpdate = enable;
	}
	
	public boolean isSilentUpdate() {
		
		return mSilentUpdate;
	}
	
	public boolean isStraightUpdate() {
		
		return mStraightUpdate;
	}
	
	public JSONArray getPatchInfoList() {
		
		return mPatchInfoList;
	}
	
	public JSONArray getPatchDetailsMap() {
		
		return mPatchDetailsMap;
	}
	
	/**
	 * The chain is ordered oldest to newest, so its last entry holds the newest version; without a
	 * chain the current release version is returned. mCurrReleaseInfo must be set, or this throws.
	 */
	public String getLatestVersion() throws JSONException {
		
		String latest_ver;
		if (mPatchInfoList != null)
			latest_ver = mPatchInfoList.getJSONObject(mPatchInfoList.length() - 1).getString("version");
		else
			latest_ver = mCurrReleaseInfo.getString("version");
		
		return latest_ver;
	}
	
	public String getPatchAppName() {
		
		return mPatchAppName;
	}
	
	/**
	 * Tries the full branch name, then shorter names: "main-foo-bar" tries "main-foo-bar",
	 * "main-foo" and then "main". Returns null once no dash is left and nothing matched, or when
	 * the branch name is null.
	 */
	private JSONArray getBranchHierarchy(Document relatedinfo_doc) {
		
		JSONArray branch_hierarchy = null;
		
		// try the full branch name first, then strip "-suffix" parts one by one
		String branch_name = AutoUpdateBaseInfo.getSeldaNixCoreBranchName();
		while (branch_name != null) {
			
			branch_hierarchy = tryMatchBranchHierarchy(relatedinfo_doc, branch_name);
			if (branch_hierarchy != null)
				break;
			
			int dash = branch_name.lastIndexOf('-');
			branch_name = (dash < 0) ? null : branch_name.substring(0, dash);
		}
		
		return branch_hierarchy;
	}
	
	private JSONArray tryMatchBranchHierarchy(Document relatedinfo_doc, String branch_name) {
		
		JSONArray branch_hierarchy = null;
		
		// The descendant axis "//" finds the branch at any nesting depth inside the branches
		// element.
		String xpath = "/root/related/branches//branch[@name='" + branch_name + "']";
		Node branch_node = XPathUtils.getNode(relatedinfo_doc, xpath);
		if (branch_node == null)
			return null;
		
		try {
			branch_hierarchy = new JSONArray();
			int index = 0;
			// walk up through the enclosing branch elements
			while (branch_node != null
					&& branch_node.getNodeName().equals("branch")) {
				
				JSONObject branch_obj = new JSONObject();
				NamedNodeMap attribs = branch_node.getAttributes();
				
				// A branch element without a name attribute makes this throw, and the catch below
				// treats the whole match as failed.
				String attrib_val = attribs.getNamedItem("name").getNodeValue();
				branch_obj.put("name", attrib_val);
				
				if (attribs.getNamedItem("patchapp") != null) {
					
					attrib_val = attribs.getNamedItem("patchapp").getNodeValue();
					branch_obj.put("patchapp", attrib_val);
				}
				
				branch_hierarchy.put(index, branch_obj);
				
				index++;
				branch_node = branch_node.getParentNode();
			}
			Log.i(TAG, "branch hierarchy depth:" + branch_hierarchy.length());
			
		} catch (Exception e) {
			
			Log.d(TAG, "Can't get branch <" + branch_name + "> from related info file.");
			branch_hierarchy = null;
		}
		
		return branch_hierarchy;
	}
	
	/**
	 * Each step looks for a release whose preid equals the previous step's id, so the list runs
	 * from the first release after the current one up to the newest reachable one. A release whose
	 * id is empty ends the chain after being added.
	 */
	private JSONArray getPatchInfoList(Document relatedinfo_doc, JSONArray branch_hierarchy)
			throws JSONException {
		
		JSONArray patch_list = new JSONArray();
		
		// follow the preid chain from the current release
		String id = mCurrReleaseId;
		int index = 0;
		while ( ! id.isEmpty() ) {
			
			JSONObject patch_obj = getUpdateReleaseInfo(relatedinfo_doc, branch_hierarchy, id);
			if (patch_obj == null)
				break;
			
			patch_list.put(index, patch_obj);
			
			id = patch_obj.optString("id");
			index++;
		}
		
		// Null rather than empty, so isLatestVersion can test for null alone.
		if (patch_list.length() == 0)
			patch_list = null;
		
		return patch_list;
	}
	
	/**
	 * Merges libraries by name across the releases in list order. size, url and latestmd5 are
	 * overwritten, so the newest step wins, while currmd5 is set only once, from the oldest step.
	 * For example, a library with premd5 X to sufmd5 Y and then Y to Z ends with currmd5 X,
	 * latestmd5 Z and two patch entries. Returns null only if patchinfo_list is empty; missing
	 * required keys throw JSONException instead.
	 */
	private JSONArray checkAndMakePatchMap(JSONArray patchinfo_list) throws JSONException {
		
		JSONArray patchdetails_map = new JSONArray();
		
		for (int patchlist_index = 0; patchlist_index < patchinfo_list.length(); patchlist_index++) {
			
			JSONObject patch_info = patchinfo_list.getJSONObject(patchlist_index);
			
			String detail_url = patch_info.getString("url");
			
			// Tarball names are resolved against the directory of the detail XML, e.g.
			// ".../r5/detail.xml" gives ".../r5/".
			String detail_baseurl = detail_url.substring(0, detail_url.lastIndexOf('/')) + "/";
			
			// Each entry must already carry "libraries" from appendPatchDetails, or this throws.
			int libraries_length = patch_info.getJSONArray("libraries").length();
			for (int arrayidx = 0; arrayidx < libraries_length; arrayidx++) {
				JSONObject library_info = patch_info.getJSONArray("libraries").getJSONObject(arrayidx);
				
				String patch_name = library_info.getString("name");
				
				JSONObject patch_obj = null;
				for (int mapidx = 0; mapidx < patchdetails_map.length(); mapidx++) {
					
					JSONObject obj = patchdetails_map.getJSONObject(mapidx);
					if (obj.getString("name").equals(patch_name) == true) {
						
						patch_obj = obj;
						break;
					}
				}
				if (patch_obj == null) {
					
					patch_obj = new JSONObject();
					patchdetails_map.put(patch_obj);
				}
				
				patch_obj.put("name", patch_name);
				patch_obj.put("size", library_info.getLong("size"));
				patch_obj.put("url", detail_baseurl + library_info.getString("tarball"));
				if (patch_obj.optString("currmd5", "").isEmpty() == true)
					patch_obj.put("currmd5", library_info.getString("premd5"));
				patch_obj.put("latestmd5", library_info.getString("sufmd5"));
				
				JSONArray patch_array = patch_obj.optJSONArray("libraries");
				if (patch_array == null) {
					
					patch_array = new JSONArray();
					patch_obj.put("libraries", patch_array);
				}
				// Only steps with a patch file add to the patch array, so it lists the patches to
				// apply in chain order.
				if (library_info.has("patchname") == true) {
					
					JSONObject patch = new JSONObject();
					patch.put("patchmd5", library_info.getString("patchmd5"));
					patch.put("patchsize", library_info.getString("patchsize"));
					patch.put("url", library_info.getString("url"));
					
					patch_array.put(patch_array.length(), patch);
				}
			}
		}
		
		Log.d(TAG, "mPatchMap = " + patchdetails_map.toString());
		
		return patchdetails_map;
	}
	
	/**
	 * Branches are tried in hierarchy order, so a successor on the most specific branch is
	 * preferred. Returns null when no successor exists, or when the XPath lookup throws.
	 */
	private JSONObject getUpdateReleaseInfo (
			final Document doc, final JSONArray branch_array, String id) 
		throws JSONException
	{
		JSONObject patch_obj = null;
		
		Node patch_node = null;
		try {
			
			String xpath;
			for (int index = 0; index < branch_array.length(); index++) {
				
				String branch = branch_array.getJSONObject(index).getString("name");
				
				xpath = "/root/related/releases/release[" +
						"@branch='" + branch + "' and @preid='" + id + "']";
				
				patch_node = XPathUtils.getNode(doc, xpath);
				if (patch_node != null)
					break;
			}
			if (patch_node == null)
				return patch_obj;
			
		} catch (Exception e) {
			return patch_obj;
		}
		
		patch_obj = convertReleaseInfo(patch_node);
		
		return patch_obj;
	}
	
	/**
	 * The version, branch, id and preid attributes are required; a missing one makes getNamedItem
	 * return null and the next call throw.
	 */
	private JSONObject convertReleaseInfo(Node xmlnode) throws JSONException {
		
		JSONObject jsonobj = new JSONObject();
		
		NamedNodeMap attribs = xmlnode.getAttributes();
		
		String attrib_val;
		attrib_val = attribs.getNamedItem("version").getNodeValue();
		jsonobj.put("version", attrib_val);
		attrib_val = attribs.getNamedItem("branch").getNodeValue();
		jsonobj.put("branch", attrib_val);
		attrib_val = attribs.getNamedItem("id").getNodeValue();
		jsonobj.put("id", attrib_val);
		attrib_val = attribs.getNamedItem("preid").getNodeValue();
		jsonobj.put("preid", attrib_val);
		attrib_val = xmlnode.getTextContent().trim();
		jsonobj.put("url", attrib_val);
		
		// The flag is stored only when present and true, so consumers read it with optBoolean,
		// which gives false when it is absent.
		Node option_node = attribs.getNamedItem("enforcement");
		if (option_node != null 
				&& Boolean.parseBoolean(option_node.getNodeValue()) == true)
			jsonobj.put("enforcement", true);
		
		option_node = attribs.getNamedItem("straight");
		if (option_node != null 
				&& Boolean.parseBoolean(option_node.getNodeValue()) == true)
			jsonobj.put("straight", true);
		
		return jsonobj;
	}
	
	/**
	 * Returns -1 when the root element does not match the release's version and branch, or when a
	 * library holds an unknown child element. On success it stores the library array on
	 * release_info under "libraries".
	 */
	private int appendPatchDetails(Document relatedinfo_doc, JSONObject release_info, boolean add_patch_only)
			throws JSONException {
		
		int ret = 0;
		
		// A version that is not an integer throws NumberFormatException here rather than returning
		// -1.
		int patch_ver = Integer.parseInt(release_info.getString("version"));
		String xpath = "/release[@version='" + patch_ver
				+ "' and @branch='" + release_info.getString("branch") + "']";
		
		Node release_node = XPathUtils.getNode(relatedinfo_doc, xpath);
		if (release_node == null)
			return -1;
		
		xpath = "/release/libraries/library";
		
		NodeList library_list = XPathUtils.getNodeSet(relatedinfo_doc, xpath);
		if (library_list == null)
			return -1;
		
		JSONArray libraries_details = new JSONArray();
		
		String detail_url = release_info.getString("url");
		
		String detail_baseurl = detail_url.substring(0, detail_url.lastIndexOf('/')) + "/";
		
		for (int index = 0; index < library_list.getLength(); index++) {
			
			Node library_node = library_list.item(index);
			
			JSONObject library_obj = new JSONObject();
			
			NodeList childlist = library_node.getChildNodes();
			
			for (int cidx = 0; cidx < childlist.getLength(); cidx++) {
				Node nodeinfo = childlist.item(cidx);
				
				// Whitespace text and other non-element children between tags are skipped, so only
				// element names are checked.
				if (nodeinfo.getNodeType() != Node.ELEMENT_NODE)
					continue;
				
				String nodename = nodeinfo.getNodeName();
				String nodecontent = nodeinfo.getTextContent().trim();
				
				if (nodename.equals("name"))
					library_obj.put("name", nodecontent);
				else if (nodename.equals("size"))
					library_obj.put("size", Long.parseLong(nodecontent));

				else if (nodename.equals("tarball"))
					library_obj.put("tarball", nodecontent);
				
				else if (nodename.equals("patchname")) {
					library_obj.put("patchname", nodecontent);
					// The patch URL is built against the detail XML's directory, the same way
					// tarballs are resolved in checkAndMakePatchMap.
					library_obj.put("url", detail_baseurl + nodecontent);
				} else if (nodename.equals("patchsize"))
					library_obj.put("patchsize", Long.parseLong(nodecontent));
				else if (nodename.equals("patchmd5"))
					library_obj.put("patchmd5", nodecontent);
				
				else if (nodename.equals("premd5"))
					library_obj.put("premd5", nodecontent);
				else if (nodename.equals("sufmd5"))
					library_obj.put("sufmd5", nodecontent);
				
				else {
					Log.e(TAG, "unknown details info node name:" + nodename);
					ret = -1;
					
					return ret;
				}
			}
			// In patch-only mode a library with no patchname is left out entirely, so it never
			// reaches the patch map.
			if (add_patch_only == false
					|| library_obj.has("patchname") == true)
				libraries_details.put(library_obj);
		}
		
		release_info.put("libraries", libraries_details);
		
		return ret;
	}
}
