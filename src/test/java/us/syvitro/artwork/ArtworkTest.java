/*
 * Tests ArtworkRequestHandler against the local artwork server and the stubs/music songs: embedded
 * art from a song's file, and when online art replaces the local album art under the
 * prefer_online, only_on_wifi and download_missing_artwork settings. Widths tell the sources
 * apart: local images here are 32 pixels wide, the server's 300.
 */
package us.syvitro.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.artwork.ArtworkServer;
import us.syvitro.TestLibrary;
import us.syvitro.util.AppSettings;
import us.syvitro.util.CustomUriBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArtworkTest {

    private Context context;
    private ArtworkServer server;

    @Before
    public void setUp() throws Exception {
        context = TestLibrary.setUp();
        server = ArtworkServer.start(new File("stubs/artwork"));
        // Pointed at the server before any load so online lookups reach it.
        AppSettings.getInstance(context).setString("artwork_service_url", server.baseUrl());
    }

    @After
    public void tearDown() {
        // Stopped after every test, so each test starts its own server.
        server.stop();
    }

    /**
     * The handler's bitmap, or null where it finds none: Picasso's Result then refuses it, and the
     * request fails.
     */
    private Bitmap load(String key) throws Exception {
        RequestHandler handler = new ArtworkRequestHandler(context);
        Request request = new Request.Builder(Uri.parse(key)).build();
        // Fails early when the key is one the handler does not accept.
        assertTrue(handler.canHandleRequest(request));
        try {
            return handler.load(request, 0).getBitmap();
        } catch (NullPointerException noBitmap) {
            return null;
        }
    }

    @Test
    public void embeddedArtComesFromTheSongsFile() throws Exception {
        Bitmap art = load(CustomUriBuilder.buildSongKey(true, TestLibrary.song(context, "Morning Light")));
        assertEquals(32, art.getWidth());
        // This song's file has no embedded picture, so no bitmap.
        assertNull(load(CustomUriBuilder.buildSongKey(true, TestLibrary.song(context, "City Pulse"))));
    }

    @Test
    public void onlineArtOnlyWhereTheNetworkRuleAllows() throws Exception {
        AppSettings.getInstance(context).setBoolean("prefer_online", true);
        String key = CustomUriBuilder.buildSongKey(false, TestLibrary.song(context, "Second Wave"));
        // The test device is on a mobile network, and "only_on_wifi" is on by default: the local
        // album art stands in.
        assertEquals(32, load(key).getWidth());

        AppSettings.getInstance(context).setBoolean("only_on_wifi", false);
        // With the Wi-Fi rule off, the online 300-pixel image wins.
        assertEquals(300, load(key).getWidth());
        // The key built with true also gets the online image.
        assertEquals(300, load(CustomUriBuilder.buildSongKey(true, TestLibrary.song(context, "Second Wave"))).getWidth());

        AppSettings.getInstance(context).setBoolean("download_missing_artwork", false);
        // With downloads off, the local 32-pixel art is back.
        assertEquals(32, load(key).getWidth());
    }
}
