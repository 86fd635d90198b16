/*
 * Stand-in for Baidu Location SDK's BDLocationListener: the listener MainActivity registers
 * with the LocationClient stand-in; called on the main thread with one fix.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
