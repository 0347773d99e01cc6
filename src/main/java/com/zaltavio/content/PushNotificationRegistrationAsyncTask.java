package com.zaltavio.content;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zaltavio.api.v2.model.RestDevice;
import com.zaltavio.api.v2.model.RestMeta;
import com.zaltavio.api.v2.model.RestResponse;
import com.zaltavio.service.ExtendedMoglClient;
import com.zaltavio.service.MOGLService;
import com.zaltavio.util.ClientTask;

import java.util.HashMap;
import java.util.Map;

/**
 * Task to register the current device with the MOGL server so the server can target push message to this device.
 * 
 */
public class PushNotificationRegistrationAsyncTask extends ClientTask<RestDevice> {

    ExtendedMoglClient client;
    /**
     * Starts false, so a run that never reaches success() stores false in always().
     */
    Boolean regKeyEnabled = false;
    Map<String, Object> deviceParams = new HashMap<String, Object>();
    private Context context;

    public PushNotificationRegistrationAsyncTask(Context context)
    {
        this.context = context;
    }

    @Override
    public void success(RestDevice response) {
        regKeyEnabled = true;
    }

    @Override
    public void fail(RestMeta meta) {
        regKeyEnabled = false;
        Log.d("push", "PushNotificationRegistrationAsyncTask meta: "+meta);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        client = (ExtendedMoglClient) MOGLService.getClient();
        try {
            SharedPreferences mogl = context.getSharedPreferences("MoglPreferences", Activity.MODE_PRIVATE);
            String registrationId = mogl.getString("PushNotificationRegistrationId", null);
            // Without an access token or a stored id, deviceParams stays empty and no device is
            // added.
            if (client.getAccessToken(context) != null && registrationId != null) {
                deviceParams.put("deviceType", "ANDROIDv2");
                deviceParams.put("deviceToken", registrationId);
            }

        } catch (Exception e) {
            // A failure here is only printed; doInBackground still runs with whatever parameters
            // were added.
            e.printStackTrace();
        }
    }

    @Override
    public RestResponse<RestDevice> doInBackground() {
        // No response means fail(null), so push registration is stored as not enabled.
        if (deviceParams.isEmpty()) {
            return null;
        }
        return client.addDevice(deviceParams);
    }

    @Override
    public void always() {
        super.always();
        SharedPreferences.Editor editor = context.getSharedPreferences("MoglPreferences", Activity.MODE_PRIVATE).edit();
        editor.putBoolean("PushNotificationRegistrationEnabled", regKeyEnabled);
        editor.commit();
    }

    
}
