/*
 * Empty subclass of DLBasePluginActivity; all its behaviour comes from the base class.
 */
package com.talvadex.dynamicload.seldanix_proxies;

import com.talvadex.dynamicload.DLBasePluginActivity;

public class LogicModulePluginActivity extends DLBasePluginActivity {

}
