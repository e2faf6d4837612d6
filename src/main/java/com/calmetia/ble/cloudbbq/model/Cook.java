package com.calmetia.ble.cloudbbq.model;

public class Cook {

	private Recipe recipe;
	/**
	 * These values are only stored here. getAlarmState takes the step position from Recipe
	 * instead.
	 */
	private int stepIndex;
	private int progress;

	public Cook() {
	}

	public int getProgress() {
		return progress;
	}

	public int getStepIndex() {
		return stepIndex;
	}

	public Recipe getRecipe() {
		return recipe;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setStepIndex(int stepIndex) {
		this.stepIndex = stepIndex;
	}

	public void setRecipe(Recipe recipe) {
		this.recipe = recipe;
	}

}
