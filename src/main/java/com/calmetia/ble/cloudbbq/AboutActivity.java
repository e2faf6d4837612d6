/*
 * Shows an about screen with a back button and the app's version label. initView inflates the
 * layout and binds both views. initValues and initListeners use those fields, so they depend on
 * initView having run first. The version comes from the package manager and falls back to a fixed
 * value when the lookup fails.
 */
package com.calmetia.ble.cloudbbq;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;

public class AboutActivity extends MyBaseActivity implements View.OnClickListener {
	private final static String TAG = AboutActivity.class.getName();
	private final static boolean D = true;
	private ImageView mivBack;
	private TextView mtvVersion;

	private void changeFragment(int current) {
	}

	@Override
	protected void initListeners() {
		mivBack.setOnClickListener(this);
	}

	/**
	 * Reads versionName of this app's own package. If the lookup throws NameNotFoundException, the
	 * preset "1.0" stays and the label reads "V1.0"; a versionName of 2.3 shows as V2.3.
	 */
	@Override
	protected void initValues() {
		if (D) LogUtils.debug(TAG, "initValues");
		String version = "1.0";
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mtvVersion.setText("V" + version);
	}

	@Override
	protected void initView() {
		View container = View.inflate(context, R.layout.activity_about, null);
		addViewToContainer(container);

		mivBack = (ImageView) getView(R.id.ivBack);
		mtvVersion = (TextView) getView(R.id.tvVersion);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (D) LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View control) {
		if (control == mivBack) {
			finish();
		}
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (D) LogUtils.debug(TAG, "onCreate");
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		if (D) LogUtils.debug(TAG, "onDestroy()");
	}

	@Override public void onResume() {
		if (D) LogUtils.debug(TAG, "onResume");
		super.onResume();
	}
}
