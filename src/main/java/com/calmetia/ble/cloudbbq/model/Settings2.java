/*
 * A settings bean with a getter and setter for each field: the recipe list, a DeviceInfo profile,
 * three alarm flags, the unit flag, a mute level and an alarm interval in minutes. Most fields
 * carry Gson keys that differ from their names, so the annotations fix the stored format.
 */
package com.calmetia.ble.cloudbbq.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Loaded through MeatHelper.loadSettings. GraphFragment reads only useCelsius from it.
 */
public class Settings2 {

	private ArrayList<Recipe> recipes;
	private DeviceInfo profile;
	/**
	 * Gson maps this field to the JSON key soundOn.
	 */
	@SerializedName("soundOn")
	private boolean disconnectAlarmOn;
	/**
	 * Gson maps this field to the JSON key vibrateOn.
	 */
	@SerializedName("vibrateOn")
	private boolean ringtoneOn;
	/**
	 * Gson maps this field to the JSON key nightMode.
	 */
	@SerializedName("nightMode")
	private boolean vibrationOn;
	/**
	 * Gson maps this field to the JSON key useFahrenheit.
	 */
	@SerializedName("useFahrenheit")
	private boolean useCelsius;
	/**
	 * Gson maps this field to the JSON key brightness.
	 */
	@SerializedName("brightness")
	private int muteLevel;
	/**
	 * Gson maps this field to the JSON key selectedId; setAlarmInterval names its value minutes.
	 */
	@SerializedName("selectedId")
	private int alarmInterval;

	public Settings2() {
	}


	public int getAlarmInterval() {
		return alarmInterval;
	}

	public DeviceInfo getProfile() {
		return profile;
	}

	public int getMuteLevel() {
		return muteLevel;
	}

	public ArrayList<Recipe> getRecipes() {
		return recipes;
	}

	public boolean isRingtoneOn() {
		return ringtoneOn;
	}

	public boolean isVibrationOn() {
		return vibrationOn;
	}

	public boolean isDisconnectAlarmOn() {
		return disconnectAlarmOn;
	}


	public boolean isUseCelsius() {
		return useCelsius;
	}

	public void setAlarmInterval(int minutes) {
		this.alarmInterval = minutes;
	}

	public void setRingtoneOn(boolean ringtoneOn) {
		this.ringtoneOn = ringtoneOn;
	}

	public void setVibrationOn(boolean vibrationOn) {
		this.vibrationOn = vibrationOn;
	}

	public void setProfile(DeviceInfo profile) {
		this.profile = profile;
	}

	public void setMuteLevel(int muteLevel) {
		this.muteLevel = muteLevel;
	}

	public void setDisconnectAlarmOn(boolean disconnectAlarmOn) {
		this.disconnectAlarmOn = disconnectAlarmOn;
	}

	public void setUseCelsius(boolean useCelsius) {
		this.useCelsius = useCelsius;
	}

	public void setRecipes(ArrayList<Recipe> recipes) {
		this.recipes = recipes;
	}

}
