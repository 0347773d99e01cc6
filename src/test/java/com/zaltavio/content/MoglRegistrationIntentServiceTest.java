package com.zaltavio.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;
import com.sun.net.httpserver.HttpServer;
import com.zaltavio.service.Constants;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MoglRegistrationIntentServiceTest {

    @Test
    public void storesTheTokenAndSendsItToTheServer() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v2/devices/add", exchange -> {
            sent.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), "UTF-8"));
            byte[] answer = "{\"meta\":{\"code\":200,\"error\":null,\"errorDetails\":{}},\"response\":{\"device\":{}}}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.setProperty("api.host", "http://localhost:" + server.getAddress().getPort());
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("token", Context.MODE_PRIVATE).edit().putString("token", "user-token").commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            Robolectric.buildService(MoglRegistrationIntentService.class).create().get().onHandleIntent(null);
            shadowOf(Looper.getMainLooper()).idle();

            String token = InstanceID.getInstance(context).getToken(Constants.PUSH_NOTIFICATION_SENDER, "GCM");
            SharedPreferences prefs = context.getSharedPreferences(Constants.PREFERENCES_KEY, Context.MODE_PRIVATE);
            assertEquals(token, prefs.getString(Constants.REGISTRATION_ID_KEY, null));
            assertTrue(sent.get(0), sent.get(0).contains(token));
            assertTrue(prefs.getBoolean(Constants.REGISTRATION_ENABLED_KEY, false));
        } finally {
            server.stop(0);
        }
    }
}
