package com.zaltavio.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {

    @Test
    public void loadsAUrlCutRoundAndADrawableId() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        ImageFetcher fetcher = new ImageFetcher(context, 0);
        try {
            ImageView photo = new ImageView(context);
            fetcher.loadImage("http://localhost:" + server.getAddress().getPort() + "/a.png", photo, true);
            ImageView icon = new ImageView(context);
            fetcher.loadImage(android.R.drawable.star_on, icon, false);
            shadowOf(Looper.getMainLooper()).idle();

            Bitmap round = ((BitmapDrawable) photo.getDrawable()).getBitmap();
            assertEquals(20, round.getWidth());
            assertEquals(20, round.getHeight());
            Bitmap star = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.star_on);
            assertEquals(star.getWidth(), ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop(0);
        }
    }
}
