package com.dorravik.libs.utils;

import android.view.View;

/**
 * This class contains the auxiliary method.
 */
public class ViewUtils {

	@SuppressWarnings("unchecked")
	public static <T> T findView(View root, int id) {
		// This is an unchecked cast. A wrong T fails at the caller, and a missing id gives null.
		return (T) root.findViewById(id);
	}
}
