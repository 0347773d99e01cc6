package com.zaltavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.zaltavio.AppTest;
import com.zaltavio.R;
import com.zaltavio.activity.HeaderFragment;
import com.zaltavio.activity.donations.MetroDonationsActivity;
import com.zaltavio.activity.settings.CardListActivity;
import com.zaltavio.cache.AbstractCache;

import java.io.File;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Images from the server (J77) and DataService's disk cache, on from the app's start (J78). */
public class DataServiceTest extends AppTest {

    private static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void screensShowTheServersImages() {
        MetroDonationsActivity metro = open(MetroDonationsActivity.class, null);
        ImageView picture = metro.findViewById(R.id.imgMetro);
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
        Path file = here.relativize(context.getExternalCacheDir().toPath()).resolve("ImageCache")
                .resolve(AbstractCache.getFileNameForKey(url));
        boolean kept = false;
        for (File run : here.getParent().toFile().listFiles()) {
            kept |= run.toPath().resolve(file).toFile().exists();
        }
        assertTrue(kept);
    }
}
