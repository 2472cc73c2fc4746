/*
 * Requests and checks the WRITE_EXTERNAL_STORAGE permission, doing runtime work only on Android M
 * and later, where this permission is granted while the app runs.
 */
package com.server.auditor.ssh.client.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

public class PermissionUtils {

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestStoragePermission(Fragment fragment, int requestCode) {
        // The fragment form also needs the fragment's view to exist. Without a view, no request is
        // made, so no result callback follows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                fragment.getView() != null) {
            fragment.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestStoragePermission(AppCompatActivity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
        }
    }

    public static boolean hasStoragePermission(Context context) {
        // Before M, permissions are granted at install, so the check returns true without asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED;
    }
}
