/*
 * Runs Lua page-parsing scripts on a fixed pool of Lua virtual machines, and performs the HTTP or
 * Hessian fetches that those scripts request. GetInstance builds the single engine and its pool.
 * Init sets the script path and initialises every VM, and SetAppInfo and SetTimeBase push settings
 * into each VM by calling Lua globals. PaserPage claims an idle VM under the engine lock and calls
 * the script's main with the page URL. It then loops: each rule JSON the script returns goes to
 * runRule, which fetches the URLs and feeds each result to the named Lua callback, until the
 * script answers "end", an "err#..." string appears, or StopParse is requested.
 */
package com.quadarix.middleware.urlAgent.luaModule;

import android.util.Log;

import com.caucho.hessian.client.HessianProxyFactory;

import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;
import org.keplerproject.luajava.LuaStateFactory;

public class LuaEngine {
	public static LuaEngine ins = null;
	private final String TAG = "LuaEngine";
	
	private boolean encrypted = false;			// 输入脚本是加密还是明文
	private boolean needStop = false;
	
	/**
	 * Read by initLuaVmList, which runs only from the private constructor, so SetLuaVmNum takes
	 * effect only before the first GetInstance call; it also bounds the loops in setAppInfo,
	 * SetTimeBase and PaserPage.
	 */
	public static int luaVm_count = 3;			//虚拟机的数量,设置要在初始化前
	/**
	 * Holds one LuaVm per created Lua state; CloseLua pairs entry i with
	 * LuaStateFactory.removeLuaState(i).
	 */
	LuaVm LuaVmList[] = null;           //虚拟机列表
	private int luaVm_curIndex = 0;
	
	private String version="";
	private String device ="";
	
	private String src_path = "";
	
	private boolean debug = false;
	
    private boolean ready = false;

	private LuaEngine() {
		initLuaVmList();
	}
	
//	根据虚拟机数量,新建虚拟机
	private void initLuaVmList(){
		int i;	
		for(i = 0; i< luaVm_count; i++){
    		// All states are registered with the factory before the LuaVm wrappers, built with
    		// indices 0 to luaVm_count-1, are created.
    		LuaState L = LuaStateFactory.newLuaState();
    		LuaStateFactory.insertLuaState( L);
    	}
		LuaVmList = new LuaVm[luaVm_count];
		for(i=0; i<LuaVmList.length; i++)
		{
			LuaVmList[i] = new LuaVm(i);
		}
		luaVm_curIndex = 0;
	}
	
//  设置路径	
	private void setPath(String path){
		for(int i=0; i<LuaVmList.length; i++)
		{
			LuaVmList[i].setPath(path);
		}
	}
	
	/**
	 * VMs are initialised in index order and the loop stops at the first failure, returning false;
	 * any later VMs are left without init. The encrypted flag is copied to each VM before its init
	 * call runs.
	 */
	private boolean init(){
		boolean rv = true;
		showLog(TAG, "lua init");
		for(int i=0; i<LuaVmList.length; i++)
		{
			if(this.encrypted)
				LuaVmList[i].encrypted = true;
			
			if(LuaVmList[i].init())
				rv = true;
			else
			{
				rv = false;
				break;
			}
		}
		return rv;
	}
	/**
	 * 调用Lua函数
	 */
	private String callFunction(LuaVm luavm,String func, String[] args){
		String rv = "";
		// lindex is used only in the null-VM error text.
		int lindex = ( luaVm_curIndex + luaVm_count)%luaVm_count;
		try {
			if(luavm != null)
				rv = luavm.callFunction(func, args);
			else
			{
				rv = this.makeErrMsg(Lua_Error.JAVA_EXCEPTION,String.format("null pointer to lua vm, index: %d",
						lindex));
			}
		} catch (LuaException e) {
			e.printStackTrace();
		}
		return rv;
	}
	
	/**
	 * Every error string starts with "err", which callers test with startsWith; e.g. NET_ERR and
	 * "invalid url" give "err#errno:0104#errmsg:invalid url".
	 */
	private String makeErrMsg(String errNo,String err_msg){
		String template = "err#errno:%s#errmsg:%s";
		return String.format(template,errNo,err_msg);
	}
	
	/**
	 * The detail field is placed before errmsg in the output, although it is the last argument.
	 */
	private String makeErrMsg(String errNo,String err_msg,String detail){
		String template = "err#errno:%s#detail:%s#errmsg:%s";
		return String.format(template,errNo,detail,err_msg);
	}
	
	private void setAppInfo(){
		Log.i("luajava version",this.version);
		Log.i("luajava device",this.device);
		LuaVm luavm;
		String args[] = new String[1];
		// The one-element args array is reused: each VM first receives the version, then the
		// device.
		for(int i=0; i<this.luaVm_count; i++)
		{
			luavm = this.LuaVmList[i];
			args[0] = this.version;
			callFunction(luavm,"g_setVersion",args);
			args[0] = this.device;
			callFunction(luavm,"g_setDevice",args);
		}
	}
	
	/**
	 * Lazy creation without locking; the first call builds the pool with whatever luaVm_count
	 * holds at that moment.
	 */
	public static LuaEngine GetInstance(){
		if(ins == null)
			ins = new LuaEngine();
		return ins;
	}
	public void SetAppInfo(String version, String device){
		this.version = version;
		this.device = device;
		this.setAppInfo();
	}
	
	public void SetTimeBase(int timebase)
	{
		String[] timebase_str={String.valueOf(timebase)};
		for(int i=0; i<this.luaVm_count; i++)
		{
			LuaVm lv = this.LuaVmList[i];
			this.callFunction(lv, "g_setTimebase", timebase_str);
		}
	}
	
	/**
	 * 设置lua脚本路径并初始化所有虚拟机
	 */
	public boolean Init(String src_path){
		this.setPath(src_path);		
		return this.init();
	}
	
	/**
	 * Only the first VM checks the configuration.
	 */
	public boolean CheckConf(String src_path)
	{
		return LuaVmList[0].checkConf(src_path);
	}
	/**
	 * PaserPage tests this flag once per rule round, and the first loop that sees it clears it and
	 * returns an empty string, so one request ends at most one running parse.
	 */
	public void StopParse(){
		needStop = true;
	}
	
	public String PaserPage(String pageUrl, int timeOut_sec)
	{
		//如果虚拟机都在运行则返回
		LuaVm luavm;
		// Claiming the VM under the engine lock keeps two callers from taking the same idle VM;
		// when all luaVm_count VMs are busy, an error string is returned at once instead of
		// waiting.
		synchronized (this) {
			int index = -1;
			for(int i=0; i<this.luaVm_count; i++){
				if(LuaVmList[i].running == false){
					index = i;
					break;
				}
			}
			if(index == -1)
			{
				String rv = this.makeErrMsg(Lua_Error.JAVA_EXCEPTION,"not enough lua vm");
				Log.e(this.TAG,rv);
				return rv;
			}
			luavm = LuaVmList[index];
			luavm.running = true;
		}
		
		// A new session with cleared cookies is created for each parse and passed to every runRule
		// call of that parse.
		EasyHttpSession EasyHttpSession = new EasyHttpSession();
		EasyHttpSession.clearCookie();
		
		String json = "";
		String[] args = {pageUrl};
		// Each loop round replaces json with the next step: a rule JSON, "end", or an "err..."
		// string.
		json = this.callFunction(luavm, "main", args);
		while(true){
			if(json.equals("end"))
			{
//				获得lua脚本最终生成的结构化数据
				if(json.startsWith("err")){
					showErr(TAG, json);
					luavm.running = false;
					break;
				}
				// getFinalResult is called with no arguments once runRule reports "end".
				json = this.callFunction(luavm, "getFinalResult", null);
				// A VM flagged for update is reinitialised under the engine lock before it is
				// marked idle again.
				synchronized (this) {
					if(luavm.needUpdate)
						luavm.init();
				}
				
				showLog(TAG, json);
				// An empty string, "[]" or "{}" from the script is reported as CHANGED rather than
				// returned as data.
				if(json.equals("")||json.equalsIgnoreCase("[]")||json.equals("{}"))
					json = this.makeErrMsg(Lua_Error.CHANGED, "empty json object");
				luavm.running = false;
				break;
			}
			if(this.needStop)
			{
				this.needStop = false;
				json = "";
				luavm.running = false;
				break;
			}
			
			if(json.startsWith("err"))
			{
				showErr(TAG, json);
				luavm.running = false;
				break;
			}
			showLog(TAG, json);
			json = this.runRule(luavm,json,EasyHttpSession);
		}
		
		return json;
		
		
	}
	
	public void CloseLua()
	{
		//关闭虚拟机
		showLog(this.TAG, "close all lua vm");
		for(int i=0; i<this.LuaVmList.length; i++)
		{
			LuaVmList[i].closeVm();
			
			LuaStateFactory.removeLuaState(i);
		}
	}
	
	/**
	 * Returns "end" when nextRule is empty or "end", an err string when the script reports an
	 * error, or otherwise the value returned by the nextRule callback.
	 */
	private String runRule(LuaVm luaVm,String v,EasyHttpSession EasyHttpSession){
//		输入: lua返回的规则json, 例如
//		{"type":"data","nextRule":"_getUrlOfFlvxc",
//		"urls":[...],"protocol":"http","method":"get"}
//		回调nextRule的参数:
//		args[0]: "1" 成功, "0" 失败
//		args[1]: 返回的内容
//		args[2]: 序列化的响应头
		System.gc();
		String rv;
		if(EasyHttpSession == null)
		{
			rv =  this.makeErrMsg(Lua_Error.JAVA_EXCEPTION,"run time err, null pointer");
		}
		else
		try{
			JSONObject json = new JSONObject(v);	
			String nextRuleName = json.getString("nextRule");
			
			rv = "";
			
			if(nextRuleName.equals("")||nextRuleName.equals("end")){
				return "end";
			}
			if(nextRuleName.equals("err"))
			{
				if(json.has("detail"))
					return  this.makeErrMsg(json.getString("errno"),json.getString("errinfo"),json.getString("detail"));
				else
					return  this.makeErrMsg(json.getString("errno"),json.getString("errinfo"));
			}
//			清除Header设置
			EasyHttpSession.clearHeader();	
			String acType = json.getString("type");
			JSONArray urls = json.getJSONArray("urls");
			
			String  protocol = json.getString("protocol");
			String  method = json.getString("method");
			// An empty urls array yields NET_ERR without calling any Lua callback.
			if(urls.length() < 1)
			{
				rv = this.makeErrMsg(Lua_Error.NET_ERR,"invalid url");
			}
			else{
				// URLs are tried in order. After each fetch the callback decides: "subloop" or
				// "[]" moves on to the next URL, and any other value ends the loop and is
				// returned; if every URL gets "subloop", that value is returned.
				for(int i = 0; i < urls.length(); i++)
				{
					String responseStr = "";
					HttpResponse httpResponse ;
					
					String[] args = new String[3];
					
					String url = urls.getString(i);
					if(protocol.equals("http"))
					{
						showLog(this.TAG, "url: "+url);
						
						// Header keys are matched case-insensitively: user-agent and version go to
						// dedicated setters, and all other keys become plain headers.
						if(json.has("header"))
						{
							JSONObject header = json.getJSONObject("header");
							Iterator<?> iter = header.keys();
							String key,value;
							while(iter.hasNext()){
								key = iter.next().toString();
								value = header.getString(key);
								if(key.toLowerCase().equals("user-agent"))
								{
									EasyHttpSession.setUserAgent(value);
								}
								else if(key.toLowerCase().equals("version"))
								{
									EasyHttpSession.setVersion(value);
								}
								else
								{
									EasyHttpSession.setHeader(key, value);
								}
							}
						}
						if(acType.equals("data"))
						{
							EasyHttpSession.setMethod(method);
						}
						else if(acType.equals("check"))
						{
							// A check request is a GET with Range bytes=0-1, which asks for at
							// most the first two bytes.
							EasyHttpSession.setMethod("get");
							EasyHttpSession.setHeader("Range", "bytes=0-1");
						}
						else
						{
							return this.makeErrMsg(Lua_Error.NET_ERR,"invalid http method");
						}
						
						httpResponse = EasyHttpSession.getResponse(url);
						int status =EasyHttpSession.getStatus(httpResponse);
						// Only 2xx counts as success; e.g. a 206 partial reply to a check request
						// passes.
						if(status >= 200 && status < 300)
						{
							responseStr = EasyHttpSession.getContent(httpResponse);
							args[0] = "1";
							args[1] = responseStr;
							args[2] = EasyHttpSession.getSerializedHeader(httpResponse);
							showLog(this.TAG, String.format("html len = %d", responseStr.length()));
						}
						else
						{
							this.showErr(this.TAG, String.format("got http err when reading %s, status: %d", url,status));
							args[0] = "0";
							args[1] = "";
							// For status 600 no response header is serialized; the fixed marker
							// {"failed": 1} is passed instead.
							if(status != 600)
								args[2] = EasyHttpSession.getSerializedHeader(httpResponse);
							else
								args[2] = "{\"failed\": 1}";
						}
					}
					else if(protocol.equals("iqiyiHessian"))
					{
						// The album id, tv id and episode string come from a data object in the
						// rule and are passed as strings to the remote call.
						JSONObject hsntData = json.getJSONObject("iqiyiData");
						String aid = hsntData.getString("albumid");
						String tvId = hsntData.getString("tvId");
						String epiStr = hsntData.getString("epiStr");
						String albumInfoStr = this.getHessianContent(url,aid,tvId,epiStr);
						if(albumInfoStr.startsWith("err"))
						{
							this.showErr(this.TAG, "hessian err: "+albumInfoStr);
							args[0] = "0";
							args[1] = "";
						}
						else{
							this.showLog(this.TAG, String.format("hessian len = %d", albumInfoStr.length()));
							args[0] = "1";
							args[1] = albumInfoStr;
						}
						// The Hessian branch always passes this fixed marker as the header
						// argument, whether the call succeeded or failed.
						args[2] = "{\"hessian\": 1}";
						this.showLog(this.TAG+" getHessianContent", albumInfoStr);
						
					}
					else
					{
						return this.makeErrMsg(Lua_Error.NET_ERR,"protocol not supported");
					}
					rv = this.callFunction(luaVm,nextRuleName,args);
					if(rv.equals("subloop")||rv.equals("[]")){
						continue;
					}
					else
						break;
				}
			}
		}catch(JSONException ex){
			ex.printStackTrace();
			rv = this.makeErrMsg(Lua_Error.CHANGED,"invalid json");
		}catch (SocketTimeoutException ste) {

			ste.printStackTrace();
			rv = this.makeErrMsg(Lua_Error.TIMEOUT,"http time out");
		} catch (Exception e) {
			e.printStackTrace();
			rv = this.makeErrMsg(Lua_Error.FAIL,"unknown exception");
		}
		return rv;
	}
	
	/**
	 * Remote interface that HessianProxyFactory proxies; only the string overload of getAlbum is
	 * called here.
	 */
	public interface AlbumInterface {      
	    public Object getAlbum(String albumid,String tvId,String epiStr, String testM);      
	  	
	    public Object getAlbum(int albumid,int tvId,int epiStr, int testM);      
	}
	
	/**
	 * 调用远程hessian服务,获取专辑信息
	 */
	private String getHessianContent(String hessian_url,String aid, String tid, String epi){
		HessianProxyFactory factory = new HessianProxyFactory();
		AlbumInterface service;
		Object obj = null;
		// Any exception is printed and leaves obj null, so the caller gets "err: no hessian
		// result", which starts with "err" and is treated as a failure.
		try {
			this.showLog("LuaEngine", "url: "+hessian_url+", aid: "+aid+", tid: "+tid+", epi: "+epi);
			factory.setChunkedPost(false);
			service = (AlbumInterface) factory.create(AlbumInterface.class,
					hessian_url);
			obj = service.getAlbum(aid,tid,epi ,"0");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return (obj != null) ? obj.toString() : "err: no hessian result";
	}

	
	/**
	 * Codes placed in the errno field of the strings built by makeErrMsg.
	 */
	public class Lua_Error{
		public static final String  SUCESS = "0100";
		public static final String  FAIL = "0101";
		public static final String  TIMEOUT = "0102";
		public static final String  CHANGED = "0103";
		public static final String  NET_ERR = "0104";
		public static final String  UNUSED  = "0105";
		public static final String  NOT_SUPPORT = "0106";
		public static final String  INIT_FAIL  = "0107";
		public static final String  SYNTAX_ERR = "0108";
		public static final String  JAVA_EXCEPTION = "0109";
	}
	
	/**
	 * Messages are logged only when debug is true.
	 */
	private void showLog(String tag,String info){
		if(debug == true)
			Log.i(tag, info);
	}
	private void showErr(String tag,String info){
		if(debug == true)
			Log.e(tag, info);
	}
	
	public static void SetLuaVmNum(int num){
		luaVm_count = num;
	}

	
}
