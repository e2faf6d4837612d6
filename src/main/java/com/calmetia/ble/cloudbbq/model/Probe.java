package com.calmetia.ble.cloudbbq.model;

import java.util.ArrayList;
import java.util.Date;

public class Probe {

	private String name;
	private Cook cook;
	private int probeTemp;
	private int displayTemp;

	private int validCount;
	private boolean connected;

	private Date lastUpdate;
	private boolean paused;

	private ArrayList<Sample> samples;
	private int sampleCount;
	private boolean ready;

	public Probe() {
	}

	public int getSampleCount() {
		return sampleCount;
	}

	public ArrayList<Sample> getSamples() {
		return samples;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public Cook getCook() {
		return cook;
	}

	public int getProbeTemp() {
		return probeTemp;
	}

	// 0: no alarm, 1: at or above upper limit, 2: at or below lower limit, 3: target reached
	public int getAlarmState() {
		if (!this.isProbeTempValid()) {
			return 0;
		} else {
			// A cook must be set before calling; only its recipe may be null.
			Recipe recipe = getCook().getRecipe();
			if (recipe != null) {
				// currentStep must be a valid index into the step list. A null entry there means
				// no alarm.
				Step step = recipe.getSteps().get(recipe.getCurrentStep());
				if (step != null) {
					// Type 1 steps only report reaching the target. Other types check the upper
					// limit first, so a reading that meets both limits gives 1.
					if (step.getType() == 1) {
						if (probeTemp >= step.getTargetTemp()) {
							return 3;
						}
					} else if (probeTemp >= step.getUpperLimit()) {
						return 1;
					} else if (probeTemp <= step.getLowerLimit()) {
						return 2;
					}
				}
			}
		}
		return 0;
	}

	public String getName() {
		return name;
	}

	public int getDisplayTemp() {
		return displayTemp;
	}

	public int getValidCount() {
		return validCount;
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isInRange() {
		// True only when not paused and displayTemp lies strictly between 0 and sampleCount. With
		// 10 samples, 5 is in range but 0 and 10 are not.
		return (!paused && displayTemp > 0 && displayTemp < sampleCount);
	}

	public boolean isProbeTempValid() {
		return isValidValue(probeTemp);
	}

	// 65526 marks an invalid reading
	public boolean isValidValue(int temp) {
		return temp != 65526;
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean isReady() {
		return ready;
	}

	public void setSampleCount(int count) {
		this.sampleCount = count;
	}

	public void setSamples(ArrayList<Sample> samples) {
		this.samples = samples;
	}

	public void setLastUpdate(Date date) {
		this.lastUpdate = date;
	}

	public void setCook(Cook cook) {
		this.cook = cook;
	}

	public void setProbeTemp(int temperature) {
		this.probeTemp = temperature;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDisplayTemp(int temperature) {
		this.displayTemp = temperature;

	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setValidCount(int count) {
		this.validCount = count;
	}

	/**
	 * Invalid readings are dropped. The list is created on the first valid reading, and each
	 * sample is stamped with the current time.
	 */
	public void addSample(int temp) {
		if (this.isValidValue(temp)) {
			if (samples == null) {
				samples = new ArrayList<Sample>();
			}
			Sample sample = new Sample();
			sample.setTemperature(temp);
			sample.setTime(new Date());
			samples.add(sample);
		}

	}

	/**
	 * sampleCount grows on every tick. validCount starts on the first valid reading and then keeps
	 * counting through later invalid ones.
	 */
	public void tick() {
		sampleCount++;
		if (isProbeTempValid() || validCount > 0) {
			validCount++;
		}
	}

}
