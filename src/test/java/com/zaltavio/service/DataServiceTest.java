/*
 * Tests DataService against the stub server: images loaded into real screens, the on-disk image
 * cache, map-icon rounding, the placeholder for a photo that cannot be fetched, connection release
 * after refused requests, and non-ASCII form posts. DataService is one instance per process, so
 * its disk cache folder belongs to whichever app the JVM started first. Results are read back from
 * the ImageViews' drawables.
 */
package com.zaltavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.HeaderFragment;
import com.zaltavio.activity.donations.MetroDonationsActivity;
import com.zaltavio.activity.settings.CardListActivity;
import com.zaltavio.api.v2.model.RestBusiness;
import com.zaltavio.api.v2.model.RestUrl;
import com.zaltavio.cache.AbstractCache;

import java.io.File;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Images from the server (J77), and DataService's requests and disk cache, on from the app's start
 * (J78).
 */
public class DataServiceTest extends AppTest {

    /**
     * Assumes the view holds a BitmapDrawable; any other drawable makes the cast throw.
     */
    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void screensShowTheServersImages() {
        MetroDonationsActivity metro = open(MetroDonationsActivity.class, null);
        ImageView picture = metro.findViewById(R.id.imgMetro);
        // The view's tag holds the URL it was loaded from. The server's image is 200 px wide and
        // is shown here without scaling.
        assertEquals(server.baseUrl() + "/images/metro-1.png", picture.getTag());
        assertEquals(200, shown(picture).getWidth());

        login("alice");
        CardListActivity cards = open(CardListActivity.class, null);
        HeaderFragment header = (HeaderFragment) cards.getSupportFragmentManager().findFragmentById(R.id.header);
        ListView options = header.getView().findViewById(R.id.lvHeaderOptions);
        // the header's fetcher scales the 200 px avatar down to its 100 px
        assertEquals(100, shown((ImageView) options.getChildAt(0).findViewById(R.id.imgHeaderOption)).getWidth());
    }

    @Test
    public void downloadedImagesAreKeptOnDisk() {
        String url = server.baseUrl() + "/images/kept.png";
        assertNotNull(DataService.getInstance().getBitmap(url));
        // The cache lives in the files of the first app this JVM started (DataService is one per
        // process): look in every app's cache folder.
        Path here = RuntimeEnvironment.getTempDirectory().getBasePath();
        // The expected cache file is expressed relative to the temp base, so it can be resolved
        // under each sibling run folder. Its name comes from AbstractCache's mapping of the URL
        // key.
        Path file = here.relativize(context.getExternalCacheDir().toPath()).resolve("ImageCache")
                .resolve(AbstractCache.getFileNameForKey(url));
        boolean kept = false;
        // The check passes if any run folder under the shared parent holds the file.
        for (File run : here.getParent().toFile().listFiles()) {
            kept |= run.toPath().resolve(file).toFile().exists();
        }
        assertTrue(kept);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMapIconIsDrawnRoundIntoTheGivenBitmap() {
        String url = server.baseUrl() + "/images/icon.png";
        Bitmap icon = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        // The downloaded icon is drawn into the 50x50 bitmap passed in. Its centre pixel at 25,25
        // must match the source's pixel at 100,100, and the corner at 0,0 must be fully
        // transparent because the icon is clipped to a circle.
        new DownloadMapIconAsyncTask(url, true, icon).execute(url);
        // Idling lets the task's result reach the target bitmap before the pixels are compared.
        idle();
        assertEquals(DataService.getInstance().getBitmap(url).getPixel(100, 100), icon.getPixel(25, 25));
        assertEquals(0, Color.alpha(icon.getPixel(0, 0)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes a missing stream as a device does
    public void aVenuePhotoThatCannotBeFetchedGivesThePlaceholder() {
        RestBusiness venue = ok(client.venueLookup("1"));
        // Pointing the first media's large URL at a path the server lacks forces the failed-fetch
        // branch.
        venue.medias[0].largeUrl = new RestUrl(server.baseUrl() + "/photos/missing.jpg");
        ImageView view = new ImageView(context);
        Bitmap[] handed = new Bitmap[1];
        // success is called directly with the looked-up venue, so the lookup step is skipped. The
        // callback stores whatever bitmap it is handed.
        new BusinessPhotoLookupAsyncTask(context, "1", view, null, b -> handed[0] = b, false).success(venue);
        idle();
        assertNotNull(handed[0]);
        // The same bitmap object must be both handed to the callback and set on the view.
        assertSame(handed[0], shown(view));
    }

    @Test
    public void refusedGetsFreeTheirConnection() {
        // two connections to a host at most: a third request waits for one to be freed
        for (int i = 0; i < 3; i++) {
            // Each null is a refused request. The third one only completes if the first two
            // released their connections.
            assertNull(DataService.getInstance().getJSON(server.baseUrl() + "/missing", false));
        }
    }

    @Test
    public void postedFormsKeepTheirLetters() throws Exception {
        login("alice");
        // The token mixes an accented letter and a curly apostrophe. Unregistering under the same
        // text only finds it if the form encoding kept every character intact.
        ok(client.addDevice(map("deviceType", "ANDROIDv2", "deviceToken", "Zoë’s phone")));
        assertFalse(DataService.getInstance().postJSON(System.getProperty("push.host") + "/api/push/unregister",
                map("deviceToken", "Zoë’s phone")).getBoolean("registered"));
    }
}
