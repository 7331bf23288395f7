/*
 * Empty subclass of DLProxyActivity; all its behaviour comes from the base class.
 */
package com.talvadex.dynamicload.seldanix_proxies;

import com.talvadex.dynamicload.DLProxyActivity;

public class DiffUpdateProxyActivity extends DLProxyActivity {
}
