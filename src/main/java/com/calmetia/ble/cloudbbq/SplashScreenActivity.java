/*
 * Gates app start on permissions and location. It requests Bluetooth permissions on Android 12 and
 * later, or location permissions below that, and closes with a toast if any are denied. If
 * location services are off, it opens the system location settings and checks again on return
 * until location is on. Once location is on, it waits 1.5 seconds and opens the pairing screen
 * when no paired device is saved, or the main screen otherwise. Request code 101 serves both the
 * permission request and the location-settings return.
 */
package com.calmetia.ble.cloudbbq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import com.dorravik.libs.utils.LogUtils;
import com.dorravik.libs.utils.ToastUtils;
import com.calmetia.ble.cloudbbq.model.DeviceInfo;
import com.calmetia.ble.cloudbbq.utils.MeatHelper;
import com.calmetia.ble.cloudbbq.utils.PermissionUtils;

import java.util.List;

public class SplashScreenActivity extends Activity {
    private static final String TAG = SplashScreenActivity.class.getSimpleName();

    /**
     * Milliseconds to wait before doNext, used on both routes that reach it.
     */
    private static final int SPLASH_DELAY = 1500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splashscreen);

        // Android 12 及以上使用蓝牙权限，否则使用定位权限
        if( PermissionUtils.requestPermissions(this, 101, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PermissionUtils.BLE_PERMISSIONS : PermissionUtils.LOCATION_PERMISSIONS)){
            processAfterCheckPermissions();
        }

    }

    /**
     * From KitKat on it reads LOCATION_MODE; if that setting is missing, locationMode stays 0,
     * which equals LOCATION_MODE_OFF, so it counts as off. Older versions count location as on
     * when the allowed-providers string is non-empty.
     */
    public static boolean isOpenLocation(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        List<String> notGrantedPermissions = PermissionUtils.getDeniedFromResults(permissions, grantResults);

        // Every permission must be granted; a single denial shows a toast and finishes, so the app
        // cannot get past this screen without them.
        if( notGrantedPermissions.size() == 0){
            processAfterCheckPermissions();
        }else{
            ToastUtils.getInstance().show(this, "Permission deny, must enable the permission");
            finish();
        }
    }

    private void processAfterCheckPermissions(){
        //before launching BLE activity, check if location is on
        if (!isOpenLocation(this)) {
            ToastUtils.getInstance().show(this, "Please enable location function");
            //open location
            openLocation(this);
        }else{
            //go to next activity after SPLASH_DELAY milliseconds
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    doNext();
                }
            }, SPLASH_DELAY);
        }
    }

    public void openLocation(final Context context) {

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Uses 101, the same code as the permission request; onActivityResult treats any return
        // with 101 as coming back from location settings.
        startActivityForResult(intent, 101);

    }

    public void doNext() {
        Intent intent;
        DeviceInfo deviceInfo = MeatHelper.getPairedDevice(this);
        // A missing paired device routes to pairing; finish removes the splash screen from the
        // back stack, so back from the next screen does not return here.
        if (null == deviceInfo) {
            intent = new Intent(SplashScreenActivity.this, PairNewActivity.class);
        } else {
            intent = new Intent(SplashScreenActivity.this, MainActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        finish();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtils.debug(TAG, "onActivityResult, requestCode: " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Only the location-settings return proceeds, and only with location on; still off, the
        // location settings open again.
        if (requestCode == 101 && !isOpenLocation(this)) {
            processAfterCheckPermissions();
        } else if( requestCode == 101){
            //go to next activity after SPLASH_DELAY milliseconds
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    doNext();
                }
            }, SPLASH_DELAY);
        }
    }

    @Override
    public void onBackPressed() {
        // 启动页屏蔽返回键
    }

}
