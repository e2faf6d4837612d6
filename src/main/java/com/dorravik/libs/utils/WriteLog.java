package com.dorravik.libs.utils;

import android.content.Context;
import android.util.Log;

import com.calmetia.ble.cloudbbq.storage.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the output of logcat into a file in StoragePaths.logDir.
 */
public class WriteLog {

    private static final String TAG = "WriteLog";

    private String fileName;
    private Process process;
    private OutputStream outputStream;

    /**
     * The context is not used: the folder comes from StoragePaths.
     */
    public WriteLog(Context context) {
    }

    /**
     * Sets the name of the log file, without extension. ".log" is appended.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Starts "logcat -v time" and copies its output into the file on a background thread.
     */
    public void startLog() {
        try {
            File dir = new File(StoragePaths.logDir);
            dir.mkdirs();
            outputStream = new FileOutputStream(new File(dir, fileName + ".log"));
            process = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "time"});
        } catch (IOException e) {
            Log.e(TAG, "startLog failed", e);
            return;
        }
        final InputStream in = process.getInputStream();
        final OutputStream out = outputStream;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try {
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } catch (IOException e) {
                    // The process was destroyed or the file was closed: copying ends.
                }
            }
        }, TAG).start();
    }

    /**
     * Stops logcat, which ends the copying thread.
     */
    public void stopLog() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    /**
     * Closes the log file.
     */
    public void close() {
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "close failed", e);
            }
            outputStream = null;
        }
    }
}
