/*
 * Holds a device name, nickname, integer state and battery value, which are set once by the
 * constructor and afterwards exposed only through getters.
 */
package com.dralaro.jonas.item;

public class BluetoothItem {
	private String mDeviceName;
	private String mDeviceNickName;
	private int mState;
	private int mBatteryValue;
	
	public BluetoothItem(String name, String nickname, int state, int batteryValue)  {
		this.mDeviceName = name;
		this.mDeviceNickName = nickname;
		this.mState = state;
		this.mBatteryValue = batteryValue;
	}
	
	public String getDeviceName() {
		return mDeviceName;
	}
	
	public String getDeviceNick() {
		return mDeviceNickName;
	}
	
	public int getState() {
		return this.mState;
	}
	
	public int getBatteryValue() {
		return this.mBatteryValue;
	}
}
