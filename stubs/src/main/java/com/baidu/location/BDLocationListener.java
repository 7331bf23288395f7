/*
 * Stand-in for the Baidu location SDK (com.baidu.location, no registry serves it): the listener
 * of location fixes.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
