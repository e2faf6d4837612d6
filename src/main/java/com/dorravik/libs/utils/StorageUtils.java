package com.dorravik.libs.utils;

import android.os.Environment;

public class StorageUtils {

	/**
	 * Returns whether the SDCARD is mounted
	 *
	 * @return true if mounted
	 */
	public static boolean isSdcardMounted() {
		// A read-only mount reports a different state, so it returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

}
