/*
 * Menu screen that shows the app version and saved language and sends taps to device info, the
 * alarm list, about, a feedback email or a language picker. initView builds the language label
 * array, whose position is the language number LanguageManager saves. initValues reads the package
 * version and indexes that array with the saved number. The picker writes the chosen position back
 * through LanguageManager and asks the application to start the home activity.
 */
package com.calmetia.ble.cloudbbq;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.view.CycleWheelView;
import com.calmetia.ble.cloudbbq.utils.LanguageManager;

import java.util.ArrayList;

public class MoreActivity extends MyBaseActivity implements View.OnClickListener{

    private static final String TAG = MoreActivity.class.getName();
    private static final boolean D = true; 
    
    private ImageView mivBack;
	private RelativeLayout mrlDevice;
	private RelativeLayout mrlAlarm;
	private RelativeLayout mrlLanguage;
	private RelativeLayout mrlAbout;
	private RelativeLayout mrlFeedback;
	private TextView mtvLanguage;
	private TextView mtvVersion;
	PopupWindow mLanguagePopupWindow;
	private View mActivityView;
    /**
     * Position i is language number i, with 0 meaning automatic; the eight entries limit the saved
     * number to 0–7 for the lookups in initValues and the picker.
     */
    private String[] mLanguageStringArray;  
    
    
    /**
     * The subject adds the app name, the version text already shown on screen (so initValues must
     * have run) and the device brand, model and Android release. The message/rfc822 type asks the
     * chooser for mail-capable apps.
     */
    private void exportSendEmail(){
    	String title = getString(R.string.ui_email_subject);
    	title = title + ": " + getResources().getString(R.string.app_name) + " V" + mtvVersion.getText().toString() + " " +
    			Build.BRAND + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE + " ";
    	Intent i = new Intent(Intent.ACTION_SEND);
    	i.putExtra(Intent.EXTRA_EMAIL  , new String[]{ getString(R.string.email) } );
    	i.putExtra(Intent.EXTRA_TEXT   , getString(R.string.ui_email_text));
    	i.putExtra(Intent.EXTRA_SUBJECT, title );
    	i.setType("message/rfc822");
    	Intent chooser = Intent.createChooser(i, getString(R.string.ui_email_select_mail_client));
    	startActivity(chooser);
    }  
	@Override
	protected void initListeners() {
		mivBack.setOnClickListener(this);
		mrlDevice.setOnClickListener(this);
		mrlAlarm.setOnClickListener(this);
		mrlLanguage.setOnClickListener(this);
		mrlAbout.setOnClickListener(this);
		mrlFeedback.setOnClickListener(this);
	} 
	@Override
	protected void initValues() {
		LogUtils.debug(TAG, "initValues");
		
		// "1.0" stays shown if the package lookup throws.
		String versionName = "1.0";
		try {
			PackageInfo packageInfo=context.getPackageManager().getPackageInfo(context.getPackageName(), 0);			
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}	
		mtvVersion.setText(versionName);
		
		// The saved number indexes mLanguageStringArray directly, so its order must match
		// LanguageManager's numbering.
		int lang = LanguageManager.getInstance().getSavedLanguage(context);
		mtvLanguage.setText(mLanguageStringArray[lang]);
	}
	
	@Override
	protected void initView() {
		
		View contentView = View.inflate(context, R.layout.activity_more, null);		
		addViewToContainer(contentView);
		// Kept as the anchor view for the language popup.
		mActivityView = contentView;
		   
		mivBack = (ImageView) getView(R.id.ivBack);
		mrlDevice = (RelativeLayout) getView(R.id.rlDevice);
		mrlAlarm = (RelativeLayout) getView(R.id.rlAlarm);
		mrlLanguage = (RelativeLayout) getView(R.id.rlLanguage);
		mrlAbout = (RelativeLayout) getView(R.id.rlAbout);
		mrlFeedback = (RelativeLayout) getView(R.id.rlFeedback);
		mtvLanguage = (TextView) getView(R.id.tvLanguage);
		mtvVersion = (TextView) getView(R.id.tvVersion);
		mLanguageStringArray = new String[]{
		        getString(R.string.auto), 
		        getString(R.string.english),
		        getString(R.string.german), 
		        getString(R.string.french),
                getString(R.string.italian), 
                getString(R.string.spanish),
                getString(R.string.dutch), 
                getString(R.string.japanese)  
                        };

		
	}
	
	

	@Override  
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
		super.onActivityResult(requestCode, resultCode, data);

	}
	

	@Override
	public void onClick(View view) {
		if(view == mivBack){
			finish();
		}else if(view == mrlDevice){
			startActivity(new Intent(context, DeviceInfoActivity.class));
		}else if(view == mrlAlarm){
			startActivity(new Intent(context, AlarmListActivity.class));
		}else if(view == mrlLanguage){	
			showLanguagePopupWindow();
		}else if(view == mrlAbout){
			startActivity(new Intent(context, AboutActivity.class));
		}else if(view == mrlFeedback){
			exportSendEmail();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (D)
			LogUtils.debug(TAG, "onCreate");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtils.debug(TAG, "onDestroy()");
 
	}

	@Override
	public void onResume() {
		LogUtils.debug(TAG, "onResume"); 
		super.onResume();
  
	}
	
    /**
     * Each call inflates a new wheel, labels it from mLanguageStringArray and preselects the saved
     * language, then shows it as a full-width focusable popup at the bottom of the screen.
     */
    public void showLanguagePopupWindow(){

		View rareView;
		LayoutInflater inflater = LayoutInflater.from(context);
    	rareView = inflater.inflate(R.layout.pop_rare, null, false);


		final CycleWheelView cwvValue = (CycleWheelView) rareView.findViewById(R.id.cwvValue);
		TextView tvSure = (TextView) rareView.findViewById(R.id.tvSure);
		
		tvSure.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				// The wheel position equals the array position, so it is passed as the language
				// number unchanged.
				int selection = cwvValue.getSelection();   
				LanguageManager.getInstance().applyLanguage(context, selection);
				mLanguagePopupWindow.dismiss();
				MyApplication myApp = (MyApplication) getApplication();
				myApp.startHomeActivity();
			}
			
		});
		
		ArrayList<String> labels = new ArrayList<String>();
		for(String item:mLanguageStringArray){
			labels.add(item);
		}
		
		cwvValue.setLabels(labels);  
		int language = LanguageManager.getInstance().getSavedLanguage(context);
		cwvValue.setSelection(language);
		
		mLanguagePopupWindow = new PopupWindow(rareView,  
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		mLanguagePopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
		mLanguagePopupWindow.showAtLocation(mActivityView,
				Gravity.BOTTOM, 0, 0);
    }
	

}
