/*
 * Builds the app's storage folder paths once, when the class loads, under a CloudBBQ folder on
 * external storage when it is mounted, or a fixed internal path otherwise.
 */
package com.calmetia.ble.cloudbbq.storage;

import android.os.Environment;

import com.dorravik.libs.utils.StorageUtils;

public class StoragePaths {
	public static final String baseDir = buildBaseDir();
	/**
	 * Each constant calls buildBaseDir again, so each one checks the mount state for itself.
	 */
	public static final String imageDir = buildBaseDir() + "saveImage/";
	public static final String fileDir = buildBaseDir() + "saveFile/";
	public static final String logDir = buildBaseDir() + "saveLog/";

	private static String buildBaseDir() {
        if (StorageUtils.isSdcardMounted()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/CloudBBQ/";
        }

		return "/data/data/com.example.ble.cloudbbq/CloudBBQ/";
	}
}
