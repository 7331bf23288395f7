/*
 * Holds shared integer codes and string keys for control and query messages between launcher,
 * booter and core. Query codes use the 1000s, in a 1001 launcher group and a 1501–1508 booter
 * group, and command codes use 4001–4006.
 */
package cn.seldanix.launcher_common.multiplets;

/**
 * 应用程序控制管理命令代码
 *
 */
public class CtrlMgrCode {
	/**
	 * These are string keys, not codes, which separates them from the numeric constants below.
	 */
	public static final String KEY_RetVal="retval";
	public static final String KEY_Name="name";
	
	public static final int LAUNCHER_QUERYCODE_GetLauncherTimeStamp=1001;
	
	/**
	 * The same query name appears in the launcher group (1001) and the booter group (1501) with
	 * different values, so the code alone shows which side is being asked.
	 */
	public static final int BOOTER_QUERYCODE_GetLauncherTimeStamp=1501;
	public static final int BOOTER_QUERYCODE_GetDyLoadInternalPath=1502;
	public static final int BOOTER_QUERYCODE_GetDyLoadOptimizedPath=1503;
	public static final int BOOTER_QUERYCODE_GetSeldaNixCoreBranchName=1504;
	public static final int BOOTER_QUERYCODE_GetAutoUpdateCacheDir=1505;
	public static final int BOOTER_QUERYCODE_GetPackageAbsolutePath = 1506;
	public static final int BOOTER_QUERYCODE_GetPackageType = 1507;
	public static final int BOOTER_QUERYCODE_GetMarketCode= 1508;

	/**
	 * The 4000 range keeps command codes apart from the query codes, so a single value never means
	 * both.
	 */
	public static final int LAUNCHER_CMDCODE_PurgeExitNotify = 4001;//消息:进程结束(失去绑定)时,核心可向启动器发出此信息
	public static final int LAUNCHER_CMDCODE_OpenSplashScreen = 4002;//消息:请求启动器打开欢迎界面
	public static final int LAUNCHER_CMDCODE_CloseSplashScreen = 4003;//消息:请求启动器关闭欢迎界面
	public static final int LAUNCHER_CMDCODE_ChangeSplashScreenStatus = 4004;//消息:请求启动器改变欢迎界面状态
	public static final int LAUNCHER_CMDCODE_ResetSplashScreenStatus= 4005;//消息:请求启动器重置欢迎界面状态
	public static final int LAUNCHER_CMDCODE_ClearSplashScreenFlag = 4006;//消息:请求启动器清除欢迎界面标志
}
