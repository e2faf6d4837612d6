/*
 * Runs the settings screen: temperature unit, language, alarm interval, device mute level, three
 * alarm switches, device swap, a support email and a website link. Each edit follows one pattern.
 * It loads a fresh Settings2 through MeatHelper, changes one field and saves it back. For the
 * unit, interval and mute level it then sends the change through TempMonitorManager on a new
 * thread. initValues redraws every control from the saved settings, the paired DeviceInfo and the
 * package version, and it runs again when TempMonitorManager reports a firmware read. Choosing a
 * mute level n also plays a bundled sound n times by chaining MediaPlayer instances.
 */
package com.calmetia.ble.cloudbbq;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import lib.ui.dialog.listener.OnDialogClickListener;

import com.dorravik.libs.utils.DialogUtils;
import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.MyBaseActivity;
import com.calmetia.ble.cloudbbq.backgroundscan.BackgroundScanAutoConnected;
import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.utils.CookCallback;
import com.calmetia.ble.cloudbbq.utils.LanguageManager;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;

import java.io.IOException;

/**
 * initView, initListeners and initValues override MyBaseActivity methods, and this class never
 * calls initView or initListeners itself; initValues and the listeners read the view fields, so
 * those fields must already be assigned by initView.
 */
public class SettingActivity extends MyBaseActivity implements View.OnClickListener {
    private static final String TAG = SettingActivity.class.getName();
    private static final boolean D = true;
    private View mActivityView;

    private ImageView mivBack;            //返回
    private ImageView mivUnit;            //单位换算

    private LinearLayout mllLanguage;        //语言    Language
    private TextView mtvLanguage;

    private LinearLayout mllAlarmInterval;        //Alarm interval
    private TextView mtvAlarmInterval;

    private LinearLayout mllDeviceMute;        //Device Mute
    private TextView mtvDeviceMute;

    private Switch mswAlarmRingtone;    //铃声
    private Switch mswAlarmVibration;    //震动
    private Switch mswDisconnectAlarm;    //掉线报警

    private LinearLayout mllChangeDevice;        //交换设备New Devic
    private LinearLayout mllSupport;            //支持  Support EMAIL
    private LinearLayout mllWebsite;

    private TextView mtvFirmwareVersion;
    private TextView mtvAbout;            //关于

    /**
     * Registered in onCreate and removed in onDestroy; onFirmwareRead reruns initValues so the
     * firmware row is redrawn from the saved paired DeviceInfo.
     */
    private CookCallback mTempMonitorManagerCallback = new CookCallback() {

        @Override
        public void onFirmwareRead(String version) {
            LogUtils.info(TAG, "onFirmwareRead, version: " + version);
            initValues();
        }
    };

    private void changeFragment(int index) {
    }

    private void exportSendEmail() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        //只有邮件类型的activity才会响应此Intent
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});

        // The subject joins the subject string, the app name, "V" plus whatever text mtvAbout
        // holds (the app version set by initValues), then the phone brand, model and Android
        // release, so the support mail identifies both app and device.
        String mailtitle = getString(R.string.ui_email_subject) + ": " + getResources().getString(R.string.app_name) + " V" + mtvAbout.getText() + " " + android.os.Build.BRAND + " " + android.os.Build.MODEL + " Android " + android.os.Build.VERSION.RELEASE + " ";
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ui_email_text));
        intent.putExtra(Intent.EXTRA_SUBJECT, mailtitle);

        intent.setType("message/rfc822");
        // 选择邮件客户端
        Intent chooser = Intent.createChooser(intent,
                getString(R.string.ui_email_select_mail_client));
        // 执行
        startActivity(chooser);
    }

    private void openUrl(String url) {
        if (!(url.toUpperCase().contains("HTTPS://") || url.toUpperCase().contains("HTTP://") || url.toUpperCase().contains("HTTPS//") || url.toUpperCase().contains("HTTP//"))) {
            url = "http://" + url;
        }
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private boolean isInAlarm = false;

    private MediaPlayer mMediaPlayer;

    /**
     * Reuses mMediaPlayer only while it is non-null; since stopAlarm releases and clears it, every
     * call after a stop builds a new player, loads the sound, prepares it and plays it once
     * without looping.
     */
    private void playAlarm() {
        Log.e(TAG, "playAlarm");
        isInAlarm = true;

        if (mMediaPlayer == null)
            mMediaPlayer = new MediaPlayer();

        try {
            String dataSource = "";
            if (!TextUtils.isEmpty(dataSource)) {
                mMediaPlayer.setDataSource(dataSource);
                Log.e(TAG, "load music, path: " + dataSource);
            } else {//播放资源目录下的
                // The asset sits inside the APK, so the player needs the descriptor's start offset
                // and length to read just that file; the descriptor is closed once setDataSource
                // has taken it.
                AssetFileDescriptor assetFileDescriptor = context.getAssets().openFd("voice_play.mp3");
                Log.d(TAG, "load music, uri: " + assetFileDescriptor.getFileDescriptor());
                mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                assetFileDescriptor.close();

            }
            // prepare blocks until the player is ready; an IOException from openFd, setDataSource
            // or prepare is only printed, so nothing plays, no completion fires and any replay
            // chain ends there.
            mMediaPlayer.prepare();
            mMediaPlayer.setLooping(false);

            // On completion this player is released through stopAlarm, then replayed while
            // needPlayTime is positive, decrementing it each time; with needPlayTime 2: end of
            // play one, 2→1, play two; end of play two, 1→0, play three; end of play three, 0, so
            // it stops after three plays.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopAlarm();
                    if (needPlayTime > 0) {
                        needPlayTime--;
                        playAlarm();
                    }
                }
            });
            mMediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    Handler mAlarmTimeoutHandler = new Handler();
    Runnable mAlarmTimeoutTask = new Runnable() {
        public void run() {
            Log.w(TAG, "Wait Alarm Timeout");
        }
    };

    private void stopAlarm() {
        Log.e(TAG, "stopAlarm");
        isInAlarm = false;
        // With no player present, only the flag and the pending timeout task are cleared.
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(false);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            // Releasing and clearing the reference makes the next playAlarm build a fresh
            // MediaPlayer, which the chained replays rely on.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mAlarmTimeoutHandler.removeCallbacks(mAlarmTimeoutTask);
    }

    @Override
    protected void initListeners() {
        mivBack.setOnClickListener(this);
        mivUnit.setOnClickListener(this);
        mllLanguage.setOnClickListener(this);
        mllAlarmInterval.setOnClickListener(this);
        mllDeviceMute.setOnClickListener(this);

        mswAlarmRingtone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // initValues calls setChecked on this switch, which fires this listener; because
                // the handler flips the stored value instead of writing isChecked, a programmatic
                // setChecked would invert the saved setting, so only user presses get through.
                if (!buttonView.isPressed())
                    return;

                // This switch flips the stored value rather than using isChecked.
                Settings2 settings = MeatHelper.loadSettings(context);
                settings.setRingtoneOn(!settings.isRingtoneOn());
                MeatHelper.saveSettings(context, settings);
            }
        });
        mswAlarmVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same press guard as the ringtone switch, for the same reason.
                if (!buttonView.isPressed())
                    return;

                //切换震动
                Settings2 settings = MeatHelper.loadSettings(context);
                // Toggles the saved flag rather than using isChecked, so switch and setting only
                // stay matched because initValues set them equal.
                settings.setVibrationOn(!settings.isVibrationOn());
                MeatHelper.saveSettings(context, settings);
            }
        });
        mswDisconnectAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same press guard as the ringtone switch.
                if (!buttonView.isPressed())
                    return;

                //切换掉线报警
                Settings2 settings = MeatHelper.loadSettings(context);
                settings.setDisconnectAlarmOn(!settings.isDisconnectAlarmOn());
                MeatHelper.saveSettings(context, settings);
            }
        });

        mllChangeDevice.setOnClickListener(this);
        mllSupport.setOnClickListener(this);
        mllWebsite.setOnClickListener(this);
    }

    /**
     * Built in initView with eight entries, index 0 for automatic, then English through Japanese;
     * the language popup passes 0..7 in the same order, and initValues indexes it with the saved
     * language.
     */
    private String[] mLanguageStringArray;

    /**
     * Rereads settings and the paired device on every call, so running it after any save shows the
     * stored state; it is called after each edit and from onFirmwareRead.
     */
    @Override
    protected void initValues() {
        LogUtils.debug(TAG, "initValues");
        Settings2 settings = MeatHelper.loadSettings(context);
        DeviceInfo deviceInfo = MeatHelper.getPairedDevice(context);
        // Shows the Celsius icon when Celsius is saved and the Fahrenheit icon otherwise, so after
        // a unit toggle the icon shows the new unit.
        mivUnit.setImageResource((settings.isUseCelsius() ? R.mipmap.device_selected_c : R.mipmap.device_selected_f));

        int saveLanguageIndex = LanguageManager.getInstance().getSavedLanguage(context);
        // The saved index must lie in 0..7, or this array lookup throws.
        mtvLanguage.setText(mLanguageStringArray[saveLanguageIndex]);

        //报警时间
        mtvAlarmInterval.setText(settings.getAlarmInterval() + " " + getString(R.string.minutes));

        // 静音
        String sDisable;
        // Mute levels 1..3 map to mute types a..c, and any other value reads as disabled.
        switch (settings.getMuteLevel()) {
            case 1: {
                sDisable = getString(R.string.mute_type_a);
                break;
            }
            case 2: {
                sDisable = getString(R.string.mute_type_b);
                break;
            }
            case 3: {
                sDisable = getString(R.string.mute_type_c);
                break;
            }
            default: {
                sDisable = getString(R.string.mute_type_disable);
                break;
            }
        }
        mtvDeviceMute.setText(sDisable);

        // Switches mirror the saved flags; the isPressed guards keep these calls from saving
        // anything.
        mswAlarmRingtone.setChecked(settings.isRingtoneOn());
        mswAlarmVibration.setChecked(settings.isVibrationOn());
        mswDisconnectAlarm.setChecked(settings.isDisconnectAlarmOn());

        // Shows "---" while no paired device is saved or its version is empty.
        String version = "---";
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getVersion())) {
            version = deviceInfo.getVersion();
        }
        LogUtils.info(TAG, "version: " + version);
        mtvFirmwareVersion.setText(version);
        // Falls back to "1.0" when the package lookup fails; this text is also what
        // exportSendEmail puts after "V" in the subject.
        String appVersion = "1.0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        mtvAbout.setText(appVersion);
    }

    @Override
    protected void initView() {
        View view = View.inflate(context, R.layout.activity_setting, null);
        addViewToContainer(view);
        // Kept as the anchor all three bottom popups are shown against.
        mActivityView = view;

        mivBack = (ImageView) getView(R.id.ivBack);
        mivUnit = (ImageView) getView(R.id.ivUnit);

        mtvLanguage = (TextView) getView(R.id.tvLanguage);
        mllLanguage = (LinearLayout) getView(R.id.llLanguage);

        mllAlarmInterval = (LinearLayout) getView(R.id.llAlarmInterval);
        mtvAlarmInterval = (TextView) getView(R.id.tvAlarmInterval);

        mllDeviceMute = (LinearLayout) getView(R.id.llDeviceMute);
        mtvDeviceMute = (TextView) getView(R.id.tvDeviceMute);

        mswAlarmRingtone = (Switch) getView(R.id.swAlarmRingtone);
        mswAlarmVibration = (Switch) getView(R.id.swAlarmVibration);
        mswDisconnectAlarm = (Switch) getView(R.id.swDisconnectAlarm);

        mllChangeDevice = (LinearLayout) getView(R.id.llChangeDevice);
        mllSupport = (LinearLayout) getView(R.id.llSupport);
        mllWebsite = (LinearLayout) getView(R.id.llE);

        mtvFirmwareVersion = (TextView) getView(R.id.tvFirmwareVersion);
        mtvAbout = (TextView) getView(R.id.tvAbout);

        // Order must match the indices the language popup passes to selectLanguage and the saved
        // index initValues looks up.
        mLanguageStringArray = new String[]{
                getString(R.string.auto),
                getString(R.string.english),
                getString(R.string.german),
                getString(R.string.french),
                getString(R.string.italian),
                getString(R.string.spanish),
                getString(R.string.dutch),
                getString(R.string.japanese)};
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Loaded once per click; the unit branch and the change-device dialog both write through
        // this one instance, so the dialog saves the copy loaded at the click, not one loaded when
        // the user confirms.
        Settings2 settings = MeatHelper.loadSettings(context);
        if (v == mivBack) {
            this.finish();
        } else if (v == mllLanguage) {
            showLanguagePopupWindow();
        } else if (v == mllAlarmInterval) {
            showAlarmIntervalPopupWindow();
        } else if (v == mllDeviceMute) {
            showMutePopupWindow();
        } else if (v == mivUnit) {
            // Saves first, then starts the send, then redraws so the unit icon changes at once.
            settings.setUseCelsius(!settings.isUseCelsius());
            MeatHelper.saveSettings(context, settings);
            // A new thread per send keeps the call off the UI thread; nothing here waits for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    TempMonitorManager.getInstance().sendDeviceSettings();
                }
            }).start();

            initValues();

        } else if (v == mllChangeDevice) {
            // On confirm the saved profile is cleared, background scanning is released and
            // MyApplication starts the pairing screen.
            DialogUtils.showDeleteDialog(context, new OnDialogClickListener() {
                @Override
                public void onClick(Dialog dialog, View view) {
                    settings.setProfile(null);
                    MeatHelper.saveSettings(context, settings);

                    BackgroundScanAutoConnected.getInstance().release();

                    ((MyApplication) getApplication()).startPairActivity();
                }
            }, null, true);

        } else if (v == mllSupport) {
            exportSendEmail();
        } else if (v == mllWebsite) {
            openUrl(getString(R.string.setting_website));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(TAG, "onCreate");
        // Registration here and removal in onDestroy tie the firmware callback to this activity's
        // lifetime.
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.debug(TAG, "onDestroy()");
        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
    }

    @Override
    public void onResume() {
        LogUtils.debug(TAG, "onResume");
        super.onResume();
    }

    /**
     * Replaced on each show; selectAlarmInterval dismisses whichever popup this field holds.
     */
    PopupWindow mIntervalPopupWindow;

    /**
     * Each call inflates a new layout and a new PopupWindow; items tvItem0..tvItem11 pass their
     * own index to selectAlarmInterval, giving 5 to 60 minutes in steps of 5.
     */
    public void showAlarmIntervalPopupWindow() {
        //设置contentView
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_time_select, null, false);

        TextView mtvItem0 = (TextView) contentView.findViewById(R.id.tvItem0);
        TextView mtvItem1 = (TextView) contentView.findViewById(R.id.tvItem1);
        TextView mtvItem2 = (TextView) contentView.findViewById(R.id.tvItem2);
        TextView mtvItem3 = (TextView) contentView.findViewById(R.id.tvItem3);
        TextView mtvItem4 = (TextView) contentView.findViewById(R.id.tvItem4);
        TextView mtvItem5 = (TextView) contentView.findViewById(R.id.tvItem5);

        TextView mtvItem6 = (TextView) contentView.findViewById(R.id.tvItem6);
        TextView mtvItem7 = (TextView) contentView.findViewById(R.id.tvItem7);
        TextView mtvItem8 = (TextView) contentView.findViewById(R.id.tvItem8);
        TextView mtvItem9 = (TextView) contentView.findViewById(R.id.tvItem9);
        TextView mtvItem10 = (TextView) contentView.findViewById(R.id.tvItem10);
        TextView mtvItem11 = (TextView) contentView.findViewById(R.id.tvItem11);

        mtvItem0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(0);
            }
        });
        mtvItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(1);
            }
        });
        mtvItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(2);
            }
        });

        mtvItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(3);
            }
        });

        mtvItem4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(4);
            }
        });

        mtvItem5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(5);
            }
        });

        mtvItem6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(6);
            }
        });

        mtvItem7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(7);
            }
        });

        mtvItem8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(8);
            }
        });

        mtvItem9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(9);
            }
        });

        mtvItem10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(10);
            }
        });

        mtvItem11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAlarmInterval(11);
            }
        });

        // 创建PopupWindow对象
        mIntervalPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Built full width, wrap-content height and focusable (last constructor argument), then
        // shown at the bottom of the activity view.
        mIntervalPopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

        //显示PopupWindow
        mIntervalPopupWindow.showAtLocation(mActivityView, Gravity.BOTTOM, 0, 0);
    }

    PopupWindow mLanguagePopupWindow;

    /**
     * Ids run one behind the language index: tvItem00 passes 0 (automatic) and tvItemN passes N+1,
     * so tvItem2 passes 3, the French entry in mLanguageStringArray.
     */
    public void showLanguagePopupWindow() {
        //设置contentView
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_language_select, null, false);

        TextView mtvItem00 = (TextView) contentView.findViewById(R.id.tvItem00);
        TextView mtvItem0 = (TextView) contentView.findViewById(R.id.tvItem0);
        TextView mtvItem1 = (TextView) contentView.findViewById(R.id.tvItem1);
        TextView mtvItem2 = (TextView) contentView.findViewById(R.id.tvItem2);
        TextView mtvItem3 = (TextView) contentView.findViewById(R.id.tvItem3);
        TextView mtvItem4 = (TextView) contentView.findViewById(R.id.tvItem4);
        TextView mtvItem5 = (TextView) contentView.findViewById(R.id.tvItem5);
        TextView mtvItem6 = (TextView) contentView.findViewById(R.id.tvItem6);

        mtvItem00.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(0);
            }
        });
        mtvItem0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(1);
            }
        });
        mtvItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(2);
            }
        });
        mtvItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(3);
            }
        });

        mtvItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(4);
            }
        });

        mtvItem4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(5);
            }
        });

        mtvItem5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(6);
            }
        });

        mtvItem6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectLanguage(7);
            }
        });

        // 创建PopupWindow对象
        mLanguagePopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mLanguagePopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

        //显示PopupWindow
        mLanguagePopupWindow.showAtLocation(mActivityView, Gravity.BOTTOM, 0, 0);
    }

    PopupWindow mMutePopupWindow;

    /**
     * Four items pass 0..3 to selectMute; initValues shows 1..3 as mute types a..c and 0 as
     * disabled.
     */
    public void showMutePopupWindow() {
        //设置contentView
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_mute_select, null, false);

        TextView mtvItem0 = (TextView) contentView.findViewById(R.id.tvItem0);
        TextView mtvItem1 = (TextView) contentView.findViewById(R.id.tvItem1);
        TextView mtvItem2 = (TextView) contentView.findViewById(R.id.tvItem2);
        TextView mtvItem3 = (TextView) contentView.findViewById(R.id.tvItem3);

        mtvItem0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMute(0);
            }
        });
        mtvItem1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMute(1);
            }
        });
        mtvItem2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMute(2);
            }
        });
        mtvItem3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMute(3);
            }
        });

        // 创建PopupWindow对象
        mMutePopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mMutePopupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

        //显示PopupWindow
        mMutePopupWindow.showAtLocation(mActivityView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Stores (index + 1) * 5 minutes: index 0 gives 5, index 5 gives 30, index 11 gives 60; then
     * saves, sends on a new thread, closes the popup and redraws.
     */
    private void selectAlarmInterval(int index) {
        Settings2 settings = MeatHelper.loadSettings(context);
        settings.setAlarmInterval((index + 1) * 5);
        MeatHelper.saveSettings(context, settings);

        new Thread(new Runnable() {
            @Override
            public void run() {
                TempMonitorManager.getInstance().sendDeviceSettings();
            }
        }).start();

        mIntervalPopupWindow.dismiss();
        initValues();
    }

    /**
     * Replays still owed after the current play; selectMute sets it and the completion listener in
     * playAlarm counts it down.
     */
    int needPlayTime = 0;

    /**
     * Saves the level, sends it on a new thread, closes the popup and redraws; for levels 1..3 it
     * then plays the sound once per level, so selection 2 sets needPlayTime 1 and gives two plays.
     */
    private void selectMute(final int selection) {
        LogUtils.info(TAG, "selectMute(), selection: " + selection);
        Settings2 settings = MeatHelper.loadSettings(context);
        settings.setMuteLevel(selection);
        MeatHelper.saveSettings(context, settings);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Selections are 0..3, so the byte cast keeps the value unchanged.
                TempMonitorManager.getInstance().sendMuteLevel((byte) selection);
            }
        }).start();

        mMutePopupWindow.dismiss();
        initValues();

        // 播放选中的次数
        if (selection != 0) {
            // Releases any player still sounding, so its completion listener cannot continue the
            // old count and the new sequence starts on a fresh player.
            stopAlarm();
            needPlayTime = selection - 1;
            playAlarm();
        }
    }


    /**
     * Closes the popup, then hands MyApplication the index 0..7, in the same order as
     * mLanguageStringArray.
     */
    private void selectLanguage(int lang) {
        mLanguagePopupWindow.dismiss();

        MyApplication mainApplication = (MyApplication) getApplication();
        mainApplication.switchLang(lang);

    }
}
