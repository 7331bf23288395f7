/*
 * Holds shared integer codes in three ranges, queries from 1000, commands from 2000 and messages
 * from 3000, each ending at x999, with every code written as its range start plus an offset, plus
 * four diff-update status strings.
 */
package cn.seldanix.launcher.multiplets;

public class CommonInterfaceCode {
	// 查询类
	public static final int QUERY_CODE_Begin = 1000;
	public static final int QUERY_CODE_End = 1999;

	/**
	 * Launcher codes use offsets from 1 and diff-update codes offsets from 200, e.g. 1000 + 201 =
	 * 1201 for the timestamp query.
	 */
	public static final int LAUNCHER_QUERYCODE_GetLauncherTimeStamp = QUERY_CODE_Begin + 1;
	public static final int DIFFUPDATE_QUERYCODE_GetDiffUpdateStatus = QUERY_CODE_Begin + 200;
	public static final int DIFFUPDATE_QUERYCODE_GetDiffUpdateTimeStamp = QUERY_CODE_Begin + 201;

	// 命令类
	public static final int COMMAND_CODE_Begin = 2000;
	public static final int COMMAND_CODE_End = 2999;

	public static final int LAUNCHER_CMDCODE_ClearSplashScreenFlag = COMMAND_CODE_Begin + 1;
	/**
	 * Same layout in the command range: 2000 + 200 = 2200 and 2000 + 201 = 2201.
	 */
	public static final int DIFFUPDATE_CMDCODE_StartPatchNotify = COMMAND_CODE_Begin + 200;
	public static final int DIFFUPDATE_CMDCODE_RestartDiffUpdateTask = COMMAND_CODE_Begin + 201;

	// 消息类
	public static final int MESSAGE_CODE_Begin = 3000;
	public static final int MESSAGE_CODE_End = 3999;

	/**
	 * 3000 + 400 = 3400.
	 */
	public static final int LOGICMODULE_MSGCODE_DiffUpdateStatusChanged = MESSAGE_CODE_Begin + 400;

	// package name = cn.seldanix.launcher.multiplets
	public static final String MESSAGE_DiffUpdateStatusProcessing = "diffupdate.status.processing";
	public static final String MESSAGE_DiffUpdateStatusDone = "diffupdate.status.done";
	public static final String MESSAGE_DiffUpdateStatusFailed = "diffupdate.status.failed";
	public static final String MESSAGE_DiffUpdateStatusLatest = "diffupdate.status.latest";
}
