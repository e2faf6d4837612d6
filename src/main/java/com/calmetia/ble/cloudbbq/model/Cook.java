package com.calmetia.ble.cloudbbq.model;

import com.google.gson.annotations.SerializedName;

public class Cook {

	private Recipe recipe;
	/**
	 * The probe's id, 0 to 5, and the index of its colour, which picks its icons.
	 */
	@SerializedName("stepIndex")
	private int probeId;
	@SerializedName("progress")
	private int colorIndex;

	public Cook() {
	}

	public int getColorIndex() {
		return colorIndex;
	}

	public int getProbeId() {
		return probeId;
	}

	public Recipe getRecipe() {
		return recipe;
	}

	public void setColorIndex(int colorIndex) {
		this.colorIndex = colorIndex;
	}

	public void setProbeId(int probeId) {
		this.probeId = probeId;
	}

	public void setRecipe(Recipe recipe) {
		this.recipe = recipe;
	}

}
