package com.calmetia.ble.cloudbbq.model;

import java.util.ArrayList;
import java.util.Date;

public class Probe {

	private String timerLabel;
	private Cook cook;
	private int probeTemp;
	private int timerLength;

	private int workTime;
	private boolean alarmRaised;

	private Date snoozeStart;
	private boolean timerAlarmed;

	private ArrayList<Sample> samples;
	private int timerElapsed;
	private boolean snoozed;

	public Probe() {
	}

	public int getTimerElapsed() {
		return timerElapsed;
	}

	public ArrayList<Sample> getSamples() {
		return samples;
	}

	public Date getSnoozeStart() {
		return snoozeStart;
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

	public String getTimerLabel() {
		return timerLabel;
	}

	public int getTimerLength() {
		return timerLength;
	}

	public int getWorkTime() {
		return workTime;
	}

	public boolean isAlarmRaised() {
		return alarmRaised;
	}

	public boolean isTimerDue() {
		// True only when the timer has not alarmed yet and its length lies strictly between 0 and
		// the elapsed seconds. With 10 seconds elapsed, a length of 5 is due but 0 and 10 are not.
		return (!timerAlarmed && timerLength > 0 && timerLength < timerElapsed);
	}

	public boolean isProbeTempValid() {
		return isValidValue(probeTemp);
	}

	// 65526 marks an invalid reading
	public boolean isValidValue(int temp) {
		return temp != 65526;
	}

	public boolean isTimerAlarmed() {
		return timerAlarmed;
	}

	public boolean isSnoozed() {
		return snoozed;
	}

	public void setTimerElapsed(int seconds) {
		this.timerElapsed = seconds;
	}

	public void setSamples(ArrayList<Sample> samples) {
		this.samples = samples;
	}

	public void setSnoozeStart(Date date) {
		this.snoozeStart = date;
	}

	public void setCook(Cook cook) {
		this.cook = cook;
	}

	public void setProbeTemp(int temperature) {
		this.probeTemp = temperature;
	}

	public void setAlarmRaised(boolean alarmRaised) {
		this.alarmRaised = alarmRaised;
	}

	public void setTimerAlarmed(boolean timerAlarmed) {
		this.timerAlarmed = timerAlarmed;
	}

	public void setTimerLabel(String timerLabel) {
		this.timerLabel = timerLabel;
	}

	public void setTimerLength(int seconds) {
		this.timerLength = seconds;

	}

	public void setSnoozed(boolean snoozed) {
		this.snoozed = snoozed;
	}

	public void setWorkTime(int seconds) {
		this.workTime = seconds;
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
	 * timerElapsed grows on every tick. workTime starts on the first valid reading and then keeps
	 * counting through later invalid ones.
	 */
	public void tick() {
		timerElapsed++;
		if (isProbeTempValid() || workTime > 0) {
			workTime++;
		}
	}

}
