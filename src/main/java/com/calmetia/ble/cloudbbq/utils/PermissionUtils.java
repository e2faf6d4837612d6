/*
 * Checks and requests Android runtime permissions, including the overlay and write-settings
 * permissions, which are granted on system settings pages instead of the permission dialog.
 * requestPermissions filters the requested names through hasPermission, then either shows the
 * dialog for the denied ones or opens a settings page. The outcome comes back to the activity
 * under requestId. The two arrays group the permissions needed for location and for Bluetooth
 * scanning.
 */
package com.calmetia.ble.cloudbbq.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    public static final String[] LOCATION_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static final String[] BLE_PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Returns 0 when the package lookup fails. That is below M, so hasPermission then falls back
     * to PermissionChecker.
     */
    public static int getTargetSdk(Context ctx) {
        int targetSdk = 0;
        try {
            String packageName = ctx.getPackageName();
            ApplicationInfo applicationInfo = ctx.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
            targetSdk = applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return targetSdk;
    }

    /**
     * Pairs results with names by position, as a permission-result callback delivers them. perms
     * must be at least as long as grantResults, and a null grantResults gives an empty list.
     */
    public static List<String> getDeniedFromResults(final String[] perms, final int[] grantResults) {
        List<String> deniedPermissions = new ArrayList<>();

        if (grantResults != null) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedPermissions.add(perms[i]);
                }
            }
        }

        return deniedPermissions;
    }

    public static List<String> getDeniedPermissions(final Context ctx, final String... perms) {
        List<String> deniedPermissions = new ArrayList<>();
        for (String perm : perms) {
            if (!PermissionUtils.hasPermission(ctx, perm)) {
                deniedPermissions.add(perm);
            }
        }
        return deniedPermissions;
    }

    /**
     * Returns true only when every listed permission is already held, which includes an empty
     * list. Otherwise it returns false and the result arrives later in the activity.
     */
    public static boolean requestPermissions(final Activity aty, final int requestId, final String... perms)
    {
        List<String> deniedPermissions = getDeniedPermissions(aty, perms);
        if (deniedPermissions.size() == 0) {
            return true;
        }
        final String[] pArray = deniedPermissions.toArray(new String[deniedPermissions.size()]);

        // Only the first denied permission is tested for the two special cases. If it is the
        // overlay or write-settings permission, that settings page opens and the other denied
        // permissions are not requested in this call.
        String strPerm = pArray[0];
        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(strPerm)) {
            openSettingsPage(aty, Settings.ACTION_MANAGE_OVERLAY_PERMISSION, "请允许在其他应用上层显示！", requestId);
        } else if (Manifest.permission.WRITE_SETTINGS.equals(strPerm)) {
            openSettingsPage(aty, Settings.ACTION_MANAGE_WRITE_SETTINGS, "请允许修改系统设置！", requestId);
        } else {
            ActivityCompat.requestPermissions(aty, pArray, requestId);
            return false;
        }

        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        // Before M, permissions are granted at install, so every check passes. This also keeps the
        // API 23 Settings calls below from running on older systems.
        if (!PermissionUtils.isMarshmallowOrLater()) return true;

        if (Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)) {
            return Settings.canDrawOverlays(context);
        }

        if (Manifest.permission.WRITE_SETTINGS.equals(permission)) {
            return Settings.System.canWrite(context);
        }

        // Apps targeting M or later use the runtime check directly. For older targets,
        // PermissionChecker also takes permissions revoked through app ops into account.
        if (getTargetSdk(context) >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }

        return PermissionChecker.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static void openSettingsPage(Activity aty,
                                         String settingsAction,
                                         String tips,
                                         int requestId)
    {
        Toast.makeText(aty, tips, Toast.LENGTH_LONG).show();

        Intent intent = new Intent(settingsAction);
        // The package URI opens the page for this app instead of the list of all apps.
        intent.setData(Uri.parse("package:" + aty.getPackageName()));

        aty.startActivityForResult(intent, requestId);
    }
}
