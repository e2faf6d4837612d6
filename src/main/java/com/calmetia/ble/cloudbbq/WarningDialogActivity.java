/*
 * Shows an alarm dialog for the newest record in the probe manager's alarm list, and starts a
 * looping beep and a repeating vibration as soon as the views are built. initValues fills one of
 * three panels (timer, temperature or disconnect) from that record, and a badge counts the other
 * pending records. OK, confirm, "more" and the monitor's onClearAlarm callback all go through
 * onClick, which sets isNeedSendClearAlarm before stopAlarm. With that flag set, stopAlarm snoozes
 * the temperature-alarm probes, queries the device and clears the alarm list. The callback is
 * registered in onCreate and unregistered in onDestroy, and onDestroy also calls stopAlarm.
 */
package com.calmetia.ble.cloudbbq;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorravik.libs.utils.MyBaseActivity;
import com.dorravik.libs.utils.LogUtils;
import com.calmetia.ble.cloudbbq.model.Probe;
import com.calmetia.ble.cloudbbq.model.Record;
import com.calmetia.ble.cloudbbq.model.RecordList;
import com.calmetia.ble.cloudbbq.model.Recipe;
import com.calmetia.ble.cloudbbq.model.Settings2;
import com.calmetia.ble.cloudbbq.utils.CookCallback;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.ProbeStore;
import com.calmetia.ble.cloudbbq.utils.TempMonitorManager;
import com.calmetia.ble.cloudbbq.utils.TempUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class WarningDialogActivity extends MyBaseActivity implements View.OnClickListener {

    private static final boolean D = true;
    private static final String TAG = WarningDialogActivity.class.getName();

    /**
     * Compared with Record.getAlarmType() in initValues and stopAlarm to pick the panel and to
     * find which records snooze a probe.
     */
    public static final int TYPE_TIME_ALARM=0;
    public static final int TYPE_MEAT_ALARM=1;
    public static final int TYPE_DISCONNECT_ALARM=2;
    private RecordList mAlarmListModel;
    private AlertDialog mAlertDialog;
    private Vibrator mVibrator;

    private MediaPlayer mMediaPlayer;
    /**
     * Stays false unless setNeedAlarm runs, so back-press and onDestroy silence the dialog but
     * leave the probe manager's alarms in place.
     */
    private boolean isNeedSendClearAlarm = false;
    private boolean isInAlarm = false;
    private TextView mtvTitle;
    private ImageView mivFlag;
    private TextView mtvTime;
    private TextView mtvChFlag;
    private TextView mtvMeat;
    private TextView mtvRare;
    private TextView mtvContent;
    private TextView mtvToast;
    private TextView mtvOk;
    private RelativeLayout mrlMore;
    private TextView mtvCount;
    private LinearLayout llDisconnect;
    private LinearLayout llNormal;
    private LinearLayout llTimer;
    private LinearLayout llBtnBackConfirm;
    private LinearLayout llBtnBack;
    private TextView tvConfirm;

    Handler mAlarmTimeoutHandler = new Handler();

    Runnable mAlarmTimeoutTask = new Runnable() {
        @Override
        public void run() {
            Log.w(TAG, "Wait Alarm Timeout");
        }
    };

    /**
     * onClearAlarm from the monitor acts like a press of OK, so probe alarms are cleared and the dialog
     * closes; mtvOk is null until initView has run.
     */
    private CookCallback mTempMonitorManagerCallback= new CookCallback(){
        @Override
        public void onClearAlarm() {
            LogUtils.info(TAG, "onClearAlarm");
            if(mtvOk!=null){
                mtvOk.callOnClick();
            }
        }

        @Override
        public void onConnectionChanged(boolean status) {
            LogUtils.info(TAG, "onConnectionStateChange, status: " + status);
        }
    };

    private void changeFragment(int tag)
    {
    }

    /**
     * Reads the vibration and ringtone switches from the saved settings on each call, so a change
     * in settings takes effect on the next alarm. It needs mVibrator set first when vibration is
     * on.
     */
    private void playAlarm() {
        Log.e(TAG, "playAlarm");
        isInAlarm = true;

        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        }

        Settings2 settingModel = MeatHelper.loadSettings(context);
        boolean vibrationOn = settingModel.isVibrationOn();
        boolean ringtoneOn = settingModel.isRingtoneOn();
        String musicPath = "";

        // load alarm song
        try {
            if (!TextUtils.isEmpty(musicPath)) {
                mMediaPlayer.setDataSource(musicPath);
                Log.e(TAG, "load music, path: " + musicPath);
            } else {
                // The asset is a region inside the app package, so the player gets the shared
                // descriptor plus the start offset and length of the file within it. Closing the
                // AssetFileDescriptor after setDataSource releases this handle only.
                AssetFileDescriptor file = context.getAssets().openFd("beep.mp3");
                Log.d(TAG, "load music, uri: " + file.getFileDescriptor());
                mMediaPlayer.setDataSource(
                        file.getFileDescriptor(),
                        file.getStartOffset(),
                        file.getLength());
                file.close();
            }

            // With the ringtone off, the source is still set but the player is never prepared or
            // started. stopAlarm then releases it without stopping it, because isPlaying is false.
            if (ringtoneOn) {
                mMediaPlayer.prepare();
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Android reads the first value as a delay and then alternates on and off times: 200 ms
        // wait, 200 ms on, 200 ms off, 200 ms on, 200 ms off. Repeat index 0 loops this from the
        // start until cancel() in stopAlarm.
        long pattern[] = {200, 200, 200, 200, 200};
        if (vibrationOn) {
            mVibrator.vibrate(pattern, 0);
        }
    }

    /**
     * Can run more than once (button, back, onDestroy); null checks and nulling the released
     * player and the dialog keep later calls from touching released state.
     */
    private void stopAlarm() {
        Log.e(TAG, "stopAlarm");
        isInAlarm = false;

        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(false);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mVibrator != null) {
            mVibrator.cancel();
        }

        if (mAlertDialog != null) {
            if (mAlertDialog.isShowing()) {
                mAlertDialog.dismiss();
            }

            mAlertDialog = null;
        }

        mAlarmTimeoutHandler.removeCallbacks(mAlarmTimeoutTask);

        // Only paths that called setNeedAlarm reach this. The records are read from
        // mAlarmListModel before clearAlarms empties the manager's list.
        if(isNeedSendClearAlarm){
            ArrayList<Record> records = mAlarmListModel.getRecords();
            boolean isMeatAlarmExist = false;
            // Temperature alarm records snooze the alarm of their probe; one query follows if any
            // matched.
            for (Record record : records) {
                if (record.getAlarmType() == TYPE_MEAT_ALARM) {
                    TempMonitorManager.getInstance().getProbeManager().snoozeProbe(record.getProbeIndex());
                    isMeatAlarmExist = true;
                }
            }

            if (isMeatAlarmExist) {
                // The query runs on its own thread, so stopAlarm, which is called from click
                // handlers and onDestroy on the UI thread, does not wait on device I/O.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TempMonitorManager.getInstance().sendQueryCommand();
                    }
                }).start();
            }
            // Runs whether or not any temperature alarm matched, so timer and disconnect records
            // are dropped as well.
            TempMonitorManager.getInstance().getProbeManager().clearAlarms();
        }
    }

    /**
     * Removes one alarm by index and reloads the list. If none remain, it stops the alarm and
     * closes the dialog without snoozing, since the flag is usually false here. Otherwise it
     * redraws on the UI thread, so callers may be on any thread. It does nothing before
     * initialization or when no list was loaded.
     */
    public void clearAlarmInfo(int tmpIndex) {
        if (mAlarmListModel == null || !isInitialized) {
            return;
        }
        TempMonitorManager.getInstance().getProbeManager().removeAlarm(tmpIndex);
        mAlarmListModel = TempMonitorManager.getInstance().getProbeManager().getAlarmList();
        if (mAlarmListModel.getRecords().size() == 0) {
            stopAlarm();
            finish();
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WarningDialogActivity.this.initValues();
            }
        });
    }

    /**
     * Needs mAlarmListModel, which initView loads only when the launching intent carries extras.
     */
    public int getAlarmCnt() {
        return mAlarmListModel.getRecords().size();
    }

    public RecordList getCurrentAlarmList() {
        return mAlarmListModel;
    }

    @Override
    protected void initListeners() {
        mtvOk.setOnClickListener(this);
        mrlMore.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);
    }

    /**
     * Re-run after clearAlarmInfo, so the three panels and the views that the disconnect alarm
     * hides are reset to the normal layout before the type is applied.
     */
    @Override
    protected void initValues() {
        LogUtils.debug(TAG, "initValues");
        int cnt=getAlarmCnt();
        // An empty list leaves the layout as it was inflated.
        if(cnt<=0 ) return;

        // show the most recent alarm
        Record myAlarm=mAlarmListModel.getRecords().get(cnt-1);
        Date date=myAlarm.getTime();
        int type=myAlarm.getAlarmType();
        int chIndex=myAlarm.getProbeIndex();
        int probeTemp=myAlarm.getProbeTemp();
        int alarmState=myAlarm.getAlarmState();
        String alarmMessage=myAlarm.getLabel();
        // The badge counts the records besides the one shown. With 3 records, record 2 is shown
        // and the badge reads "2"; with 1 record it is hidden.
        if (cnt>1) {
            mtvCount.setText("" + (cnt-1));
            mtvCount.setVisibility(View.VISIBLE);
        }else{
            mtvCount.setVisibility(View.GONE);
        }

        Settings2 mSettings=MeatHelper.loadSettings(context);

        // The title is 1-based, so probe index 0 shows "Probe 1".
        Probe myProbe= TempMonitorManager.getInstance().getProbeManager().findProbe(chIndex);
        // Every alarm type, disconnect included, needs findProbe to return a probe with a cook for
        // this index, because getCook() is called before the type is checked.
        Recipe recipe = myProbe.getCook().getRecipe();

        llNormal.setVisibility(View.VISIBLE); //正常
        llDisconnect.setVisibility(View.GONE); //掉线
        llTimer.setVisibility(View.GONE);
        mtvChFlag.setVisibility(View.VISIBLE);
        mtvRare.setVisibility(View.VISIBLE);
        mtvMeat.setVisibility(View.VISIBLE);
        mtvToast.setVisibility(View.VISIBLE);

        mtvTitle.setText(getString(R.string.probe)+" "+(chIndex+1));

        if(type==TYPE_TIME_ALARM){ //timer
            mivFlag.setImageResource(R.mipmap.time_alarm_icon_title);

            llNormal.setVisibility(View.GONE); //正常
            llDisconnect.setVisibility(View.GONE); //掉线
            llTimer.setVisibility(View.VISIBLE);

            // "HH:mm" gives 24-hour time, so 14:05 shows as "14:05", not "2:05".
            SimpleDateFormat formatValue = new SimpleDateFormat("HH:mm");
            mtvTime.setText(formatValue.format(date));
            mtvChFlag.setBackgroundResource(ProbeStore.getAlarmIconRes(myProbe.getCook()));
            mtvChFlag.setText(""+(myProbe.getCook().getProbeId()+1));

            if (recipe != null) {
                mtvMeat.setText(MeatHelper.getItemName(context, recipe));
                // Needs the recipe's current step to be a valid index into its steps, or get
                // throws.
                mtvRare.setText(TempUtils.getStageName(context, recipe.getSteps().get(recipe.getCurrentStep())));
            } else {
                mtvMeat.setText(R.string.main_no_preset);
            }

            mtvContent.setText(R.string.alarm_timer_ended_title);
            mtvToast.setText(alarmMessage);
        }else if(type==TYPE_MEAT_ALARM){
            mivFlag.setImageResource(R.mipmap.temp_alarm_icon_title);

            SimpleDateFormat formatValue = new SimpleDateFormat("HH:mm");
            mtvTime.setText(formatValue.format(date));
            mtvChFlag.setBackgroundResource(ProbeStore.getAlarmIconRes(myProbe.getCook()));
            mtvChFlag.setText(""+(myProbe.getCook().getProbeId()+1));
            // The channel badge is filled and then hidden, so temperature alarms show no channel
            // number.
            mtvChFlag.setVisibility(View.GONE);

            if (recipe != null) {
                mtvMeat.setText(MeatHelper.getItemName(context, recipe));
                mtvRare.setText(TempUtils.getStageName(context, recipe.getSteps().get(recipe.getCurrentStep())));
            } else {
                mtvMeat.setText(R.string.main_no_preset);
            }

            mtvContent.setText(TempUtils.formatTemperature(context, mSettings.isUseCelsius(), probeTemp));
            // State 3 selects temp_reached, 1 selects temp_higher, and any other value falls
            // through to temp_lower.
            if(alarmState==3){
                mtvToast.setText(R.string.temp_reached);
            }else if(alarmState==1){
                mtvToast.setText(R.string.temp_higher);
            }else{
                mtvToast.setText(R.string.temp_lower);
            }
        }else if(type==TYPE_DISCONNECT_ALARM){
            llNormal.setVisibility(View.GONE); //正常
            llDisconnect.setVisibility(View.VISIBLE); //掉线
            llTimer.setVisibility(View.GONE);

            mtvTitle.setText(""); //no title
            mivFlag.setImageResource(R.mipmap.disconnect_alarm_icon_title);

            SimpleDateFormat formatValue = new SimpleDateFormat("HH:mm");
            mtvTime.setText(formatValue.format(date));

            // INVISIBLE keeps the space these views take, so the layout does not shift. The reset
            // at the top of initValues makes them visible again when a later record of another
            // type is shown.
            mtvChFlag.setVisibility(View.INVISIBLE); //no channel
            mtvRare.setVisibility(View.INVISIBLE);
            mtvMeat.setVisibility(View.INVISIBLE);
            mtvContent.setText(R.string.phone_disconnected);
            mtvToast.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void initView() {
        addViewToContainer(View.inflate(context, R.layout.activity_warn_dialog, null));

        // Without extras the list stays null, and getAlarmCnt and stopAlarm's clear branch would
        // then dereference null.
        if (getIntent().getExtras() != null) {
            mAlarmListModel = TempMonitorManager.getInstance().getProbeManager().getAlarmList();
        }

        mtvTitle=(TextView)getView(R.id.tvTitle);
        mivFlag=(ImageView)getView(R.id.ivFlag);
        mtvTime=(TextView)getView(R.id.tvTime);
        mtvChFlag=(TextView)getView(R.id.tvChFlag);
        mtvMeat=(TextView)getView(R.id.tvMeat);
        mtvRare=(TextView)getView(R.id.tvRare);
        mtvContent=(TextView)getView(R.id.tvContent);
        mtvToast=(TextView)getView(R.id.tvToast);
        mtvOk=(TextView)getView(R.id.tvOk);
        mrlMore=(RelativeLayout)getView(R.id.rlMore);
        mtvCount=(TextView)getView(R.id.tvCount);
        llNormal=(LinearLayout)getView(R.id.llNormal);
        llDisconnect=(LinearLayout)getView(R.id.llDisconnect);
        llTimer=(LinearLayout)getView(R.id.llTimer);
        llBtnBackConfirm=(LinearLayout)getView(R.id.llBtnBackConfirm);
        llBtnBack=(LinearLayout)getView(R.id.llBtnBack);
        tvConfirm=(TextView)getView(R.id.tvConfirm);

        // Only the confirm row is left usable, so the dialog is closed through tvConfirm, OK or
        // "more".
        llBtnBack.setVisibility(View.GONE);

        // Assigned before playAlarm, which calls mVibrator.vibrate when vibration is on.
        mVibrator = (Vibrator) context.getSystemService(Service.VIBRATOR_SERVICE);
        playAlarm();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The alarm is stopped but not cleared, because isNeedSendClearAlarm is not set. The
        // finish started by super also leads to onDestroy, which calls stopAlarm again.
        super.onBackPressed();
        stopAlarm();
    }


    @Override
    public void onClick(View v) {
        // setNeedAlarm must come before stopAlarm, or the snooze and clear branch is skipped.
        // onClearAlarm from the monitor also arrives here through callOnClick on mtvOk.
        if (v == mtvOk || v == tvConfirm) {
            setNeedAlarm();
            stopAlarm();
            finish();
        } else if (v == mrlMore) {
            setNeedAlarm();
            stopAlarm();
            // The alarms are already cleared and the sound stopped before the list screen opens,
            // and this dialog then finishes.
            Intent intent=new Intent(context, AlarmListActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug(TAG, "onCreate");

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Sizes the window from the display, for example 1080×1920 pixels gives 810×1248. The
        // casts truncate any fractional pixel.
        params.width = (int) (metrics.widthPixels*0.75);
        params.height = (int) (metrics.heightPixels*0.65);
        window.setAttributes(params);

        // Registered for the activity's lifetime, so a clear sent by the monitor can close the
        // dialog at any time after the views exist.
        TempMonitorManager.getInstance().registerCallback(mTempMonitorManagerCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (D) LogUtils.debug(TAG, "onDestroy()");
        // Catches the ways the dialog can close without a button press, such as being destroyed by
        // the system, so sound and vibration never outlive the activity.
        stopAlarm();
        TempMonitorManager.getInstance().unregisterCallback(mTempMonitorManagerCallback);
    }

    @Override
    public void onResume() {
        LogUtils.debug(TAG, "onResume");
        super.onResume();
    }

    /**
     * Sets the flag only, and the clearing happens in the next stopAlarm. The flag is never reset,
     * so any later stopAlarm call clears again.
     */
    public void setNeedAlarm(){
        this.isNeedSendClearAlarm=true;
    }
}
