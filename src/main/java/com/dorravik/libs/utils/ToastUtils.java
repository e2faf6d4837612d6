package com.dorravik.libs.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {

	private static ToastUtils instance;
	private Toast toast;

	private ToastUtils(){};

	public static ToastUtils getInstance() {
		synchronized (ToastUtils.class) {
			if (instance == null) {
				instance = new ToastUtils();
			}
			return instance;
		}
	}

	/**
	 * show toast with toastStringId
	 *
	 * @param context
	 * @param toastStringId
	 */
	public void showResource(Context context, int toastStringId) {
		show(context, context.getString(toastStringId));
	}

	/**
	 * show toast with text
	 *
	 * @param context
	 * @param text
	 */
	public void show(Context context, String text) {
		// One Toast is reused, so a new message replaces the current one instead of queueing. It
		// is made with the application context, so it holds no activity.
		if (toast == null) {
			toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
	}
}
