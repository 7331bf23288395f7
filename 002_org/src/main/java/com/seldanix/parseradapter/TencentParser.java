/*
 * Passes the parser library's module the path of a private app folder for its working files;
 * getDir creates that folder if it is missing.
 */
package com.seldanix.parseradapter;

import android.content.Context;

import com.seldanix.parserlib.ParserLib;

/**
 * The parser library's module for Tencent video pages; it keeps its working files in its own
 * folder of the app.
 */
public class TencentParser {
    private static final String TAG = "TencentParser";
    private static final String TENCENT_FOLDER = "tencent_parser";

    public static void initLib(Context context) {
        ParserLib.initTencentModule(context.getDir(TENCENT_FOLDER, Context.MODE_PRIVATE).getPath());
    }
}
