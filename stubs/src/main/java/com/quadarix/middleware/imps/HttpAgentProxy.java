/*
 * Stand-in for the MoreTV middleware SDK's local HTTP forwarding agent (com.quadarix.middleware,
 * no registry serves it). Only the members the adapter calls. There is no agent: it starts
 * nothing and answers null, so callers keep the original address.
 */
package com.quadarix.middleware.imps;

import java.util.HashMap;

public class HttpAgentProxy {
    public static String startAgent(String url, HashMap<String, String> header) {
        return null;
    }
}
