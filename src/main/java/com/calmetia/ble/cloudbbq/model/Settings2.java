package com.calmetia.ble.cloudbbq.model;

import java.util.ArrayList;

/**
 * Loaded through MeatHelper.loadSettings. GraphFragment reads only useFahrenheit from it.
 */
public class Settings2 {

	/**
	 * recipes and profile stay null until set. The booleans default to false and the ints to 0.
	 */
	private ArrayList<Recipe> recipes;
	private DeviceInfo profile;
	private boolean soundOn;
	private boolean vibrateOn;
	private boolean nightMode;
	private boolean useFahrenheit;
	private int brightness;
	private int selectedId;

	public Settings2() {
	}


	public int getSelectedId() {
		return selectedId;
	}

	public DeviceInfo getProfile() {
		return profile;
	}

	public int getBrightness() {
		return brightness;
	}

	public ArrayList<Recipe> getRecipes() {
		return recipes;
	}

	public boolean isVibrateOn() {
		return vibrateOn;
	}

	public boolean isNightMode() {
		return nightMode;
	}

	public boolean isSoundOn() {
		return soundOn;
	}


	public boolean isUseFahrenheit() {
		return useFahrenheit;
	}

	public void setSelectedId(int id) {
		this.selectedId = id;
	}

	public void setVibrateOn(boolean vibrateOn) {
		this.vibrateOn = vibrateOn;
	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
	}

	public void setProfile(DeviceInfo profile) {
		this.profile = profile;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public void setSoundOn(boolean soundOn) {
		this.soundOn = soundOn;
	}

	public void setUseFahrenheit(boolean useFahrenheit) {
		this.useFahrenheit = useFahrenheit;
	}

	public void setRecipes(ArrayList<Recipe> recipes) {
		this.recipes = recipes;
	}

}
