/*
 * Integer codes split into three ranges with Begin and End bounds, so a code's kind can be told
 * from its value: queries in 1000–1999, commands in 2000–2999, messages in 3000–3999. Within the
 * query and command ranges, launcher codes follow x000 and diff-update codes start at x200.
 */
package cn.seldanix.logic_module.multiplets;

public class CommonInterfaceCodeDup {

    // QueryCode, start with 1000
    public final static int QUERY_CODE_Begin                               = 1000;
    
    /*
     * Launcher          : start with 1000
     * DiffUpdate        : start with 1200
     */
    public final static int LAUNCHER_QUERYCODE_GetLauncherTimeStamp        = 1001; // 获取Launcher最后更新时间戳
    
    public final static int DIFFUPDATE_QUERYCODE_GetDiffUpdateStatus       = 1200; // 获取差分更新状态
    public final static int DIFFUPDATE_QUERYCODE_GetDiffUpdateTimeStamp    = 1201; // 获取更新时间戳
    
    public final static int QUERY_CODE_End                                 = 1999;

    // CommandCode, start with 2000
    public final static int COMMAND_CODE_Begin                             = 2000;
    
    public final static int LAUNCHER_CMDCODE_ClearSplashScreenFlag         = 2001; // Launcher清除启动画面已播放标志
    /**
     * Diff-update commands start at 2200, mirroring the 1200 start of diff-update queries.
     */
    public final static int DIFFUPDATE_CMDCODE_StartPatchNotify            = 2200; // 开始差分更新
    public final static int DIFFUPDATE_CMDCODE_RestartDiffUpdateTask       = 2201; // 重启差分更新任务
    
    public final static int COMMAND_CODE_End                               = 2999;

    // MessageCode, start with 3000
    public final static int MESSAGE_CODE_Begin                             = 3000;
    
    /**
     * Unlike the int codes, the four strings that follow are status values, each naming one
     * diff-update state that this message can report.
     */
    public final static int LOGICMODULE_MSGCODE_DiffUpdateStatusChanged    = 3400; // 通知差分更新状态发生改变
    public final static String MESSAGE_DiffUpdateStatusLatest                   = "diffupdate.status.latest"; // 当前已是最新版本
    public final static String MESSAGE_DiffUpdateStatusProcessing               = "diffupdate.status.processing"; // 正处于差分更新任务进行中
    public final static String MESSAGE_DiffUpdateStatusFailed                   = "diffupdate.status.failed"; // 差分更新过程中失败
    public final static String MESSAGE_DiffUpdateStatusDone                     = "diffupdate.status.done"; // 差分更新任务已完成
    
    public final static int MESSAGE_CODE_End                               = 3999;
}
