/*
 * One temperature reading with the time it was taken. Probe.addSample and GraphFragment fill both
 * fields.
 */
package com.calmetia.ble.cloudbbq.model;

import java.util.Date;

public class Sample {

	private Date time;
	/**
	 * A float, so the int readings from Probe.addSample are widened when stored.
	 */
	private float temperature;

	public Sample() {
	}

	public Date getTime() {
		return time;
	}

	public float getTemperature() {
		return temperature;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public void setTemperature(float temperature) {
		this.temperature = temperature;
	}

}
