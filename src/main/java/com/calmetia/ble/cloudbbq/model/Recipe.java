/*
 * A recipe with an id, a name, a built-in flag, its ordered steps and the index of the current
 * step. Probe and GraphFragment use that index to pick the active step.
 */
package com.calmetia.ble.cloudbbq.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Recipe {

	private int id;
	private String name;
	/**
	 * Gson reads and writes this field under the JSON key enabled.
	 */
	@SerializedName("enabled")
	private boolean builtIn;
	private ArrayList<Step> steps;
	/**
	 * Not range-checked here. Callers doing steps.get(currentStep) need it between 0 and the size
	 * minus 1.
	 */
	private int currentStep;

	public Recipe() {
	}

	public String getName() {
		return name;
	}

	public int getCurrentStep() {
		return currentStep;
	}

	public int getId() {
		return id;
	}

	public ArrayList<Step> getSteps() {
		return steps;
	}

	public boolean isBuiltIn() {
		return builtIn;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}

	public void setBuiltIn(boolean builtIn) {
		this.builtIn = builtIn;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setSteps(ArrayList<Step> steps) {
		this.steps = steps;
	}

}
