/*
 * Downloads an XML version descriptor, keeps it in one cache file, and pulls out the package entry
 * that matches the current market code and package type. parseVersionInfo must run first. It fills
 * the instance fields that the getters read to build download URLs. It returns 0 or a negative
 * code, and records the reason through FailedReason before any negative return. The cached file is
 * reused only when the caller passes the same URL again and the file is still readable.
 */
package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.base_utils.DiskIOUtilsEx;
import cn.seldanix.dyload_base.base_utils.XPathUtils;
import cn.seldanix.launcher_common.multiplets.DyLoadConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AUVersionInfoParser
{
	private static final String TAG = AutoUpdateBaseInfo.TAG;

	private Context mContext = null;
	private String mBaseUrl = null;
	private String mPackageDir = null;
	private String mPackageName = null;
	private String mPackageMD5 = null;
	private String mPackageDesc = null;
	private String mPackageVerName = null;
	private String mPackageVerCode = null;
	
	/**
	 * Every parse reads this one name under the auto-update cache dir, so only one descriptor is
	 * cached at a time and a new download overwrites it.
	 */
	private final String mCachedFileName = "apkupdate-versioninfo.xml";

	public AUVersionInfoParser(Context context)
	{
		mContext = context;
	}

	public int parseVersionInfo(String info_url, String cached_url)
			throws Exception
	{
		// -99999: use the market code reported by the booter
		return parseVersionInfo(info_url, cached_url, DyLoadConstants.MarketCodeInvalidValue);
	}

	public int parseVersionInfo(String info_url, String cached_url,
			int marketcode) throws Exception
	{
		Log.d(TAG, "get and parse " + info_url);
		
		String local_dir = AutoUpdateBaseInfo.getAutoUpdateCacheDir(mContext);
		
		// The download is skipped only when cached_url is non-null, equals info_url and the cached
		// file is readable, so passing null forces a fresh fetch.
		if (cached_url == null || !cached_url.equals(info_url) || 
		   !DiskIOUtilsEx.isFileReadable(local_dir + "/" + mCachedFileName))
		{
			JSONArray ver_info_array = new JSONArray();
	
			JSONObject ver_info = new JSONObject();
			ver_info.put("url", info_url);
			ver_info_array.put(ver_info);
	
			BulkDownload bulk_download = new BulkDownload();
			// A null base URL makes the "url" entry be used as given; the download writes
			// "local_path" into ver_info, which is then moved to the cache name.
			int ret = bulk_download.syncDownload(null, local_dir, ver_info_array);
			if (ret != 0)
			{
				Log.e(TAG, "failed to download version info xml file.");
				int failed_reason = -2;
				FailedReason.setApkFailedReason(failed_reason, "get version info failed. info:" + ver_info.toString());
				return failed_reason;
			}
			
			DiskIOUtilsEx.renameFile(ver_info.getString("local_path"), local_dir + "/" + mCachedFileName);
		}
		
		Document verinfo_doc = XPathUtils.parseXml("file://" + local_dir + "/" + mCachedFileName);
		if (verinfo_doc == null)
		{
			Log.e(TAG, "parse " + info_url + " failed.");
			int failed_reason = -6;
			FailedReason.setApkFailedReason(failed_reason, "parse xml failed. url:" + info_url);
			return failed_reason;
		}

		String expression = "/root/basepath";
		String basepath = XPathUtils.getNodeTextContent(verinfo_doc, expression);
		if (basepath == null)
		{
			int failed_reason = -7;
			FailedReason.setApkFailedReason(failed_reason, 
					"get xml basepath failed. url:" + info_url + " content:" + XPathUtils.convXmlToStringCut512Byte(verinfo_doc));
			return failed_reason;
		}

		if (basepath.startsWith("http://") || basepath.startsWith("https://"))
		{
			mBaseUrl = basepath;
		}
		else
		{
			int index = info_url.indexOf("/", info_url.indexOf("://") + 3);
			if (index < 0)
			{
				int failed_reason = -7;
				FailedReason.setApkFailedReason(failed_reason, 
						"basepath format failed. url:" + info_url + " basepath:" + basepath);
				return failed_reason;
			}

			mBaseUrl = info_url.substring(0, index) + basepath;
		}

		if (marketcode == DyLoadConstants.MarketCodeInvalidValue)
		{
			marketcode = AutoUpdateBaseInfo.getMarketCode(mContext);
		}
		String pkgtype = AutoUpdateBaseInfo.getPackageType(mContext);

		// 取得指定marketcode的version信息
		expression = "/root/packages/package[@marketcode='" + marketcode + "' and @type='" + pkgtype + "']";
		Node pkg_node = XPathUtils.getNode(verinfo_doc, expression);
		if (pkg_node == null)
		{
			// 表示没版本信息，可能是跟市场或者版本相关的包没有。这种情况返回成功，但是版本号为0。
			mPackageVerCode = "0";
			// The other fields are left as they were, so on a fresh instance mPackageName stays
			// null and getPackageUrl returns null.
			return 0;
		}

		NodeList childlist = pkg_node.getChildNodes();
		// Only element children count, so whitespace text nodes are skipped. Any tag other than
		// the six known ones aborts with -7, and a repeated tag keeps its last value.
		for (int idx = 0; idx < childlist.getLength(); ++idx)
		{
			Node nodeinfo = childlist.item(idx);
			if (nodeinfo.getNodeType() == Node.ELEMENT_NODE)
			{
				String nodename = nodeinfo.getNodeName();
				String nodecontent = nodeinfo.getTextContent().trim();
				if (nodename.equals("dir"))
				{
					mPackageDir = nodecontent;
				}
				else if (nodename.equals("name"))
				{
					mPackageName = nodecontent;
				}
				else if (nodename.equals("md5"))
				{
					mPackageMD5 = nodecontent;
				}
				else if (nodename.equals("desc"))
				{
					mPackageDesc = nodecontent;
				}
				else if (nodename.equals("vername"))
				{
					mPackageVerName = nodecontent;
				}
				else if (nodename.equals("vercode"))
				{
					mPackageVerCode = nodecontent;
				}
				else
				{
					Log.e(TAG, "unknown details info node name:" + nodename);
					int failed_reason = -7;
					FailedReason.setApkFailedReason(failed_reason, 
							"get version info failed. url:" + info_url + " unknown:" + nodename);
					return failed_reason;
				}
			}
		}

		// All six fields are required; if any is missing the call returns -7, and the recorded
		// reason includes the XPath used.
		if (mPackageDir == null || mPackageName == null
				|| mPackageMD5 == null || mPackageDesc == null
				|| mPackageVerName == null || mPackageVerCode == null)
		{
			int failed_reason = -7;
			FailedReason.setApkFailedReason(failed_reason, 
					"get version info failed. url:" + info_url + " expression:" + expression);
			return failed_reason;
		}

		return 0;
	}

	public String getPackageUrl()
	{
		return mPackageName == null ? null : mBaseUrl + "/" + mPackageDir
				+ "/" + mPackageName;
	}

	public String getPackageVerName()
	{
		return mPackageVerName;
	}

	public String getPackageVerCode()
	{
		return mPackageVerCode;
	}

	public String getPackageMD5()
	{
		return mPackageMD5;
	}

	public String getPackageDescUrl()
	{
		// Built like getPackageUrl but ends in the desc file name; it is meaningful only after
		// parseVersionInfo returned 0 with a matched package.
		return mBaseUrl + "/" + mPackageDir + "/" + mPackageDesc;
	}

}
