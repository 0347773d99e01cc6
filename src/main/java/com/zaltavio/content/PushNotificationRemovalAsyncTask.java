/*
 * Unregisters the stored push registration id on the server in the background, then records the
 * outcome as the PushNotificationRegistrationEnabled flag in MoglPreferences. The same flag is
 * written by PushNotificationRegistrationAsyncTask, so whichever task finishes last decides it.
 */
package com.zaltavio.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zaltavio.service.DataService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Task to unregister the current device from push messages on the server.
 * 
 */
public class PushNotificationRemovalAsyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Shared by all instances because it is static, and it is fetched once when the class loads.
     */
    private static DataService dataService = DataService.getInstance();
    private Context context;

    public PushNotificationRemovalAsyncTask(Context context){
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... arg) {
        try {
            SharedPreferences mogl = context.getSharedPreferences("MoglPreferences", Activity.MODE_PRIVATE); 
            String registrationId = mogl.getString("PushNotificationRegistrationId", null);
            // With no stored id, there is nothing to unregister, so no request is made and the
            // flag becomes false.
            if (registrationId == null) {
                return false;
            }
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("deviceToken", registrationId);
            // The host comes from the push.host system property, with a built-in default when that
            // property is unset.
            JSONObject json = dataService.postJSON(System.getProperty("push.host", "https://www.service.example") + "/api/push/unregister", data);
            // Only a "registered" field in the reply changes the result; every other outcome,
            // including an exception, returns false.
            if (json.has("registered"))
                return json.getBoolean("registered");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
    }

    /**
     * Runs on the main thread with the value from doInBackground and stores it as the enabled
     * flag.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        SharedPreferences.Editor editor = context.getSharedPreferences("MoglPreferences", Activity.MODE_PRIVATE).edit();
        editor.putBoolean("PushNotificationRegistrationEnabled", result);
        editor.commit();
    }
}
