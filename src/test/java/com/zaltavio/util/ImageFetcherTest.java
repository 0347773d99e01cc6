/*
 * Tests the app's ImageFetcher under Robolectric against a local HTTP server that serves one PNG.
 * It covers a URL load cut round, a drawable resource load, and a second screen that finds the
 * image in the disk cache after the server has stopped. Async tasks run inline and the main looper
 * is idled, so each load finishes before its assertions.
 */
package com.zaltavio.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {
    /**
     * Static so that serve() can create it and stop() can end it after each test; each serve()
     * call replaces it with a new server.
     */
    private static HttpServer server;


    /** Serves the image at /a.png on localhost and gives its URL. */
    private static String serve(BufferedImage image) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        // Runs AsyncTask background work directly on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return "http://localhost:" + server.getAddress().getPort() + "/a.png";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void loadsAUrlCutRoundAndADrawableId() throws Exception {
        String url = serve(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB));
        Context context = RuntimeEnvironment.getApplication();
        ImageFetcher fetcher = new ImageFetcher(context, 0);
        ImageView photo = new ImageView(context);
        // With true, the 40 by 20 image is expected back as a 20 by 20 bitmap.
        fetcher.loadImage(url, photo, true);
        ImageView icon = new ImageView(context);
        fetcher.loadImage(android.R.drawable.star_on, icon, false);
        // Idling the main looper delivers both results to their views before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap round = ((BitmapDrawable) photo.getDrawable()).getBitmap();
        assertEquals(20, round.getWidth());
        assertEquals(20, round.getHeight());
        Bitmap star = BitmapFactory.decodeResource(context.getResources(), android.R.drawable.star_on);
        assertEquals(star.getWidth(), ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    /** A screen's fetcher with the image cache as MoglFragmentActivity adds it. */
    private static ImageView loadOnANewScreen(String url) {
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageFetcher fetcher = new ImageFetcher(screen, 0);
        // Each call builds a new activity and a new fetcher, so only the disk cache can carry the
        // image from one call to the next.
        fetcher.addImageCache(screen.getSupportFragmentManager(), new ImageCache.ImageCacheParams(screen, "moglImageCache"));
        ImageView view = new ImageView(screen);
        fetcher.loadImage(url, view, false);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewScreenReadsTheImageBackFromDisk() throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, x < 8 ? 0xcc3300 : 0x0033cc);
            }
        }
        String url = serve(image);
        loadOnANewScreen(url);
        // With the server stopped, the second load can be satisfied only from the disk cache.
        server.stop(0);
        Bitmap fromDisk = ((BitmapDrawable) loadOnANewScreen(url).getDrawable()).getBitmap();
        // stored as JPEG, so each channel within a few steps
        for (int[] at : new int[][] {{2, 8, 0xcc3300}, {13, 8, 0x0033cc}}) {
            int p = fromDisk.getPixel(at[0], at[1]);
            for (int shift = 0; shift <= 16; shift += 8) {
                // Compares blue, green and red in turn (shifts 0, 8 and 16), each within 12 steps.
                assertEquals(at[2] >> shift & 0xff, p >> shift & 0xff, 12);
            }
        }
    }
}
