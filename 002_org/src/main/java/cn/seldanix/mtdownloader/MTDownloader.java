/*
 * Wraps one DownloadManager in a process-wide singleton and offers start, pause, resume, delete
 * and status calls keyed by mission id. initial must run first: until it creates the manager,
 * start returns RETCODE_Uninitialized and the other calls return null or do nothing. Mission
 * operations run under the MTDownloader class lock. start reuses a mission found by URL when it
 * can; otherwise it checks the URL locally and hands it to the manager as a new mission.
 */
package cn.seldanix.mtdownloader;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.cedarsoftware.util.io.JsonWriter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import us.shandian.giga.get.DownloadManager;
import us.shandian.giga.get.DownloadManagerImpl;
import us.shandian.giga.get.DownloadMission;
import us.shandian.giga.util.Utility;

public class MTDownloader
{
	/**
	 * Detached snapshot of one mission, filled by stat from the mission's fields under the class
	 * lock; later changes to the mission do not update it.
	 */
	public static class Info {
		public String   token       = "";       /* token */
		public String   origin_name = "";       /* 原始文件名 */
		public String   name        = "";       /* 目的文件名 */
		public String   url         = "";       /* 下载网址 */
		public String   location    = "";       /* 本地位置 */
		public long     length      = -1;       /* 文件大小 */
		public long     downloaded  = -1;       /* 已下载数量 */
		public int      threadCount = -1;       /* 线程个数 */
		public boolean  running     = false;    /* 是否正在下载 */
		public boolean  finished    = false;    /* 是否下载完毕 */
		public boolean  fallback    = false;    /* 不支持复用 */
		public int      errCode     = 0;        /* 错误代码 */
		public boolean  chunked     = false;    /* chunk */
		public float    speed       = 0.0f;     /* 下载速度 */
	}
	
	/**
	 * Any listener passed to start is also a DownloadMission.MissionListener, so it is attached to
	 * an existing mission or handed to the manager unchanged.
	 */
	public static interface Listener extends DownloadMission.MissionListener {}
	
	public final static int RETCODE_ServerUnsupported = -10;
	public final static int RETCODE_CheckMd5          = -11;
	public final static int RETCODE_Unknown           = -12;
	public final static int RETCODE_Exists            = -20;
	public final static int RETCODE_UrlMalform        = -21;
	public final static int RETCODE_Uninitialized	 = -23;
	
	/**
	 * volatile so the double-checked locking in getInstance hands other threads a fully
	 * constructed instance.
	 */
	private static volatile MTDownloader mDownloader = null;
	
	private Context mContext = null;
	/**
	 * Computed from external storage when the singleton is constructed; initial replaces it only
	 * when given a non-null path.
	 */
	private String  mTempDir = Environment.getExternalStorageDirectory() + "/SeldaNixDownload";
	private DownloadManager mManager = null;
	
	private MTDownloader () {}
	
	public static MTDownloader getInstance() {
		if( mDownloader == null ) {
			synchronized(MTDownloader.class) {
				if( mDownloader == null )
					mDownloader = new MTDownloader();
			}
		}
		return mDownloader;
	}
	
	/**
	 * 初始化，在 start() 前执行
	 * 
	 * @param context    上下文
	 * @param tmpDir     指定临时目录，如果为NULL则临时存放于外部存储的"/SeldaNixDownload"
	 */
	public void initial(Context context,String tmpDir) {
		mContext = context;
		if( tmpDir != null )
			mTempDir = tmpDir;
		// If the manager constructor throws, the error is only logged and mManager keeps its
		// previous value (null on the first call), so later calls behave as uninitialized.
		try {
			mManager = new DownloadManagerImpl(mContext, mTempDir);
		}
		catch(Exception e) {
			Log.e("MTDownloader", "Failed to initial MTDownloader.");
		}
	}
	
	/**
	 * 设置下载速度限制，单位kb/s，设置下载后实时生效。
	 * 
	 * 设置为-1可解除限制
	 * 
	 * @param limit_kb_s
	 */
	public static void setLimit(int limit_kb_s) {
		SpeedBucket.setLimit(limit_kb_s);
	}
	
	/**
	 * 开始一个下载任务
	 * 
	 * 已存在且可继续的任务会被恢复；
	 * 出错或已完成且不含MD5的任务会先删除记录，重新开始下载
	 * 
	 * @param url        下载网址
	 * @param local_name 本地文件名（含绝对路径）
	 * @param thread_count 下载线程数量
	 * 
	 * 该函数返回：
	 * 
	 * 0（成功） 或 错误码（小于0）
	 * 
	 * 错误码列表：
	 * 
	 * RETCODE_Uninitialized	未初始化
	 * RETCODE_Unknown	        未知错误
	 * RETCODE_UrlMalform	    下载网址非法
	 */
	public int start(String url,String local_name,int thread_count,Listener listener)
	{
		if( mManager == null )
			return RETCODE_Uninitialized;
		String id = null;
		// Lookup and decision share one lock, so a concurrent pause, resume, delete or start
		// cannot change the mission between the lookup and the delete or resume below.
		synchronized(MTDownloader.class) {
			id = mManager.findIdByUrl(url);
			// A mission found by URL keeps its own name and thread count; local_name and
			// thread_count are used only when a new mission is created.
			if( id != null ) {
				// 任务已经存在
				DownloadMission mission = mManager.getMission(id);
				
				final int errCode = mission.errCode;
				
				// 如果任务有出错||（文件已经下载&&不含MD5），则重新下载
				if( errCode < 0 || ( mission.md5 == null && mission.finished ) ) {
					// Control then falls through to startDownload, so, for example, a finished
					// mission without md5 is downloaded again as a new mission.
					mManager.deleteMission(id);
				}
				else {
					// 添加状态监听
					mission.addListener(listener);
					// 继续任务
					mManager.resumeMission(id);
					// 返回
					return 0;
				}
			}
			// 任务不存在：
			return startDownload(url,local_name,thread_count,listener);
		}
	}
	
	/**
	 * 删除未完成的下载任务，如果任务不存在则无动作
	 * 
	 * @param id
	 */
	public void delete(String id) {
		if( mManager == null )
			return;
		synchronized(MTDownloader.class) {
			DownloadMission mission = mManager.getMission(id);
			if( mission != null )
				mManager.deleteMission(id);
		}
	}
	
	/**
	 * 暂停下载任务，如果任务不存在则无动作
	 * 
	 * @param id
	 */
	public void pause(String id) {
		if( mManager == null )
			return;
		synchronized(MTDownloader.class) {
			DownloadMission mission = mManager.getMission(id);
			if( mission != null )
				mManager.pauseMission(id);
		}
	}
	
	/**
	 * 恢复下载任务，如果任务不存在则无动作
	 * 
	 * @param id
	 */
	public void resume(String id) {
		if( mManager == null )
			return;
		synchronized(MTDownloader.class) {
			DownloadMission mission = mManager.getMission(id);
			if( mission != null )
				mManager.resumeMission(id);
		}
	}
	
	/**
	 * 查询指定下载
	 * @param id
	 * @return
	 */
	public Info stat(String id) {
		if( mManager == null )
			return null;
		synchronized(MTDownloader.class) {
			DownloadMission mission = mManager.getMission(id);
			if( mission == null )
				return null;
			// Each call returns a new Info; downloaded is taken from the mission's done counter.
			Info info = new Info();
			info.token        = mission.token;
			info.origin_name  = mission.origin_name;
			info.name         = mission.name;
			info.url          = mission.url;
			info.location     = mission.location;
			info.length       = mission.length;
			info.downloaded   = mission.done;
			info.threadCount  = mission.threadCount;
			info.running      = mission.running;
			info.finished     = mission.finished;
			info.fallback     = mission.fallback;
			info.errCode      = mission.errCode;
			info.chunked      = mission.chunked;
			info.speed        = mission.speed;
			return info;
		}
	}
	
	/**
	 * 获取所有下载的 id/token
	 * @return
	 */
	public Set<String> getIdList() {
		// Returns null, not an empty set, when initial has not created a manager.
		return ( mManager != null ? mManager.getIdList() : null );
	}
	
	/**
	 * 按下载地址查找token
	 * @param url
	 * @return
	 */
	public String findTokenByUrl(String url) {
		return ( mManager != null ? mManager.findIdByUrl(url) : null );
	}
	
	/**
	 * 是否打印详细日志
	 * @param print
	 */
	public static void printVerbose(boolean print) {
		// Utility.DEBUG is static, so the setting is process-wide.
		Utility.DEBUG = print;
	}
	
	/**
	 * 将对象序列化为JSON字符串
	 * @param object
	 * @return JSON字符串
	 */
	public static String serializeObjectToJSON(Object object) {
		return JsonWriter.objectToJson(object);
	}
	
	/* === 私有 === */
	
	private int startDownload(String url,String local_name,int thread_count,Listener listener)
	{
		if( checkURL(url) == false )
			return RETCODE_UrlMalform;
		
		String token = mManager.startMission(url, local_name, thread_count, listener);
		
		// A null token is the only failure the manager reports here, and it maps to
		// RETCODE_Unknown.
		return ( token == null ? RETCODE_Unknown : 0 );
	}
	
	/**
	 * Returns true only when new URL(url) parses and openConnection does not throw; a string with
	 * no scheme fails the parse and start returns RETCODE_UrlMalform. For HTTP URLs openConnection
	 * only creates the connection object without connecting, so the server is not contacted here.
	 */
	private boolean checkURL(String url) {
		boolean status = false;
		try {
			URL u = new URL(url);
			u.openConnection();
			status = true;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return status;
	}
}
