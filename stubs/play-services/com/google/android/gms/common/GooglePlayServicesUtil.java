package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Stand-in for Play services' legacy utility: an error dialog that names the code.
 */
public class GooglePlayServicesUtil {
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        // Unlike Play services, no fix action uses requestCode.
        return new AlertDialog.Builder(activity).setMessage("Play services error " + errorCode).create();
    }
}
