/*
 * Stand-in for Baidu Location SDK's LocationClientOption: takes the settings MainActivity makes;
 * the LocationClient stand-in reads only whether an address (the city) is wanted.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Battery_Saving
	}

	private boolean needAddress;

	public void setLocationMode(LocationMode mode) {
	}

	/**
	 * Ignored: coordinates stay as Android gives them, where Baidu's SDK converts to this type.
	 */
	public void setCoorType(String coorType) {
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	boolean isNeedAddress() {
		return needAddress;
	}

	public void setOpenGps(boolean openGps) {
	}

	public void setLocationNotify(boolean locationNotify) {
	}

	public void setIsNeedLocationDescribe(boolean needLocationDescribe) {
	}

	public void setIgnoreKillProcess(boolean ignoreKillProcess) {
	}

	public void SetIgnoreCacheException(boolean ignoreCacheException) {
	}

	public void setEnableSimulateGps(boolean enableSimulateGps) {
	}
}
