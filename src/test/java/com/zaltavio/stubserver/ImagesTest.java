/*
 * Checks that venue image URLs are answered by the test server itself with images that can be
 * read.
 */
package com.zaltavio.stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

public class ImagesTest extends ServerTest {

    @Test
    public void imageUrlsOfTheDataAreServedByTheServer() throws Exception {
        String url = ok(client.venueLookup("1")).medias[0].largeUrl.toString();
        assertTrue(url, url.startsWith(server.baseUrl() + "/images/"));
        // The server draws each image it has not stored yet as a 200-pixel square PNG, so a width
        // of 200 shows that a real image was decoded.
        assertEquals(200, ImageIO.read(new URL(url)).getWidth());
    }
}
