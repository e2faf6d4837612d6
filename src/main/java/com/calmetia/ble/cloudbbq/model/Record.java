/*
 * Getter and setter bean for the alarm record described below, read and written by Gson. Four int
 * fields carry SerializedName keys, so those keys, not the field names, appear in the JSON.
 */
package com.calmetia.ble.cloudbbq.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One alarm: its type, the probe, the reading and alarm state, and the time. Every field keeps
 * its default until a setter runs.
 */
public class Record {

	/**
	 * Stored under the JSON key channel; renaming the field leaves the key unchanged.
	 */
	@SerializedName("channel")
	private int alarmType;
	/**
	 * Stored under the JSON key temperature.
	 */
	@SerializedName("temperature")
	private int probeIndex;
	/**
	 * Stored under the JSON key targetTemp.
	 */
	@SerializedName("targetTemp")
	private int probeTemp;
	/**
	 * Stored under the JSON key alarmTemp.
	 */
	@SerializedName("alarmTemp")
	private int alarmState;
	private Date time;
	private boolean alarmed;
	private String label;

	public Record() {
	}

	public int getProbeIndex() {
		return probeIndex;
	}

	public int getAlarmState() {
		return alarmState;
	}

	public int getProbeTemp() {
		return probeTemp;
	}

	public Date getTime() {
		return time;
	}

	public int getAlarmType() {
		return alarmType;
	}

	public String getLabel() {
		return label;
	}

	public boolean isAlarmed() {
		return alarmed;
	}

	public void setProbeIndex(int probeIndex) {
		this.probeIndex = probeIndex;
	}

	public void setAlarmState(int alarmState) {
		this.alarmState = alarmState;
	}

	public void setProbeTemp(int probeTemp) {
		this.probeTemp = probeTemp;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public void setAlarmType(int alarmType) {
		this.alarmType = alarmType;
	}

	public void setAlarmed(boolean alarmed) {
		this.alarmed = alarmed;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
