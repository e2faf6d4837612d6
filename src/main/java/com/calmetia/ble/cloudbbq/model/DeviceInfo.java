package com.calmetia.ble.cloudbbq.model;

/**
 * The paired thermometer: its address, name and the firmware version read from it.
 */
public class DeviceInfo {

	private String address;
	private String name;
	private String version;

	public DeviceInfo() {
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
