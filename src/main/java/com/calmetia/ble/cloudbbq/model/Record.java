package com.calmetia.ble.cloudbbq.model;

import java.util.Date;

/**
 * Holds one channel reading with its target and alarm values. Every field keeps its default until
 * a setter runs.
 */
public class Record {

	private int channel;
	private int temperature;
	private int targetTemp;
	private int alarmTemp;
	/**
	 * Null until setTime is called.
	 */
	private Date time;
	private boolean alarmed;
	private String label;

	public Record() {
	}

	public int getTemperature() {
		return temperature;
	}

	public int getAlarmTemp() {
		return alarmTemp;
	}

	public int getTargetTemp() {
		return targetTemp;
	}

	public Date getTime() {
		return time;
	}

	public int getChannel() {
		return channel;
	}

	public String getLabel() {
		return label;
	}

	public boolean isAlarmed() {
		return alarmed;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public void setAlarmTemp(int alarmTemp) {
		this.alarmTemp = alarmTemp;
	}

	public void setTargetTemp(int targetTemp) {
		this.targetTemp = targetTemp;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setAlarmed(boolean alarmed) {
		this.alarmed = alarmed;
	}

	public void setLabel(String label) {
		this.label = label;
	}

}
