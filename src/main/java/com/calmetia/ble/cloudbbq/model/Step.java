/*
 * One recipe step: a type plus either a single target temperature or an upper and lower limit, all
 * stored as floats. Probe and GraphFragment treat type 1 as a target step and any other type as a
 * ranged one.
 */
package com.calmetia.ble.cloudbbq.model;

public class Step {

	private float upperLimit;
	private float lowerLimit;
	private int index;
	private float targetTemp;
	/**
	 * Compared only with 1 by its readers: 1 selects targetTemp, any other value selects the two
	 * limits.
	 */
	private int type;

	public Step() {
	}

	public float getUpperLimit() {
		return upperLimit;
	}

	public float getLowerLimit() {
		return lowerLimit;
	}

	public int getIndex() {
		return index;
	}

	public float getTargetTemp() {
		return targetTemp;
	}

	public int getType() {
		return type;
	}

	public void setUpperLimit(float upperLimit) {
		this.upperLimit = upperLimit;
	}

	public void setLowerLimit(float lowerLimit) {
		this.lowerLimit = lowerLimit;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setTargetTemp(float targetTemp) {
		this.targetTemp = targetTemp;
	}

	public void setType(int type) {
		this.type = type;
	}

}
