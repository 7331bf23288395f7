/*
 * Stand-in for the MoreTV middleware SDK (com.quadarix.middleware, no registry serves it): the
 * parse callback. Only the members the adapter calls.
 */
package com.quadarix.middleware;

import com.quadarix.middleware.beans.MediaInfo;

public interface IParseCallback {
    // event: 0 parsed, 1 error (error holds the code)
    void onParseEvent(int event, MediaInfo mediaInfo, int error);
}
