/*
 * Holds a list of Cook objects. setCooks stores the given list itself, and the list is null until
 * then.
 */
package com.calmetia.ble.cloudbbq.model;

import java.util.ArrayList;

public class CookList {

	private ArrayList<Cook> cooks;

	public CookList() {
	}

	public ArrayList<Cook> getCooks() {
		return cooks;
	}

	public void setCooks(ArrayList<Cook> cooks) {
		this.cooks = cooks;
	}

}
