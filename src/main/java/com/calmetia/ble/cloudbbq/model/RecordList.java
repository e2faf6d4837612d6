/*
 * Holds a list of Record objects. setRecords stores the given list itself, and getRecords returns
 * null until then.
 */
package com.calmetia.ble.cloudbbq.model;

import java.util.ArrayList;

public class RecordList {

	private ArrayList<Record> records;

	public RecordList() {
	}

	public ArrayList<Record> getRecords() {
		return records;
	}

	public void setRecords(ArrayList<Record> records) {
		this.records = records;
	}
}
