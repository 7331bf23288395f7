package cn.seldanix.launcher;

import cn.seldanix.launcher_common.SeldaNixLauncherActivity;

/**
 * Carries no code of its own; all launch behaviour comes from SeldaNixLauncherActivity.
 */
public class MainActivity extends SeldaNixLauncherActivity {

}
