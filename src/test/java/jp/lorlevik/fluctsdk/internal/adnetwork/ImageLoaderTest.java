/*
 * Checks ImageLoader against LocalHttp. A good load decodes the PNG and caches the bitmap under
 * its URL, and a repeat load is answered from the cache without a request. A bad status or
 * undecodable body reports BitmapLoadException and caches nothing, and cancel stops any callback.
 */
package jp.lorlevik.fluctsdk.internal.adnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import jp.lorlevik.fluctsdk.internal.LocalHttp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics let the bitmap really be decoded, so its width can be checked.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    /**
     * With LruCache's default sizing this holds 16 entries; each test starts with an empty cache.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(16);
    private final ImageLoader loader = new ImageLoader();
    private int loaded;
    private Exception failure;

    /**
     * Counts successes and keeps the latest failure; load() waits on these two fields.
     */
    private final ImageLoader.BitmapLoadCallback callback = new ImageLoader.BitmapLoadCallback() {
        @Override
        public void onLoaded(LruCache<String, Bitmap> cache) {
            loaded++;
        }

        @Override
        public void onFailure(Exception e) {
            failure = e;
        }
    };

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 3 by 2 image, so a cached width of 3 shows the bitmap came from these bytes.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private void load(String url) throws Exception {
        loader.load(url, cache, callback);
        LocalHttp.runMainLooperUntil(() -> loaded > 0 || failure != null);
    }

    @Test
    public void loadCachesTheBitmapUnderItsUrlAndAnswersAgainFromTheCache() throws Exception {
        try (LocalHttp http = new LocalHttp(200, png(), 0)) {
            String url = http.url("/banner.png");
            load(url);
            assertEquals(1, loaded);
            assertEquals(3, cache.get(url).getWidth());

            // No looper run follows, so the count reaching 2 shows the cached answer is delivered
            // during load() itself, and the server still saw one request.
            loader.load(url, cache, callback);
            assertEquals(2, loaded);
            assertEquals(1, http.requests.get());
        }
    }

    @Test
    public void badStatusAndUndecodableBytesFail() throws Exception {
        try (LocalHttp http = new LocalHttp(404, new byte[] {1}, 0)) {
            load(http.url("/missing.png"));
            assertTrue(failure instanceof ImageLoader.BitmapLoadException);
        }
        // Reset so the second load waits for its own failure.
        failure = null;
        try (LocalHttp http = new LocalHttp(200, "not an image".getBytes(), 0)) {
            String url = http.url("/text.png");
            load(url);
            assertTrue(failure instanceof ImageLoader.BitmapLoadException);
            assertNull(cache.get(url));
        }
        assertEquals(0, loaded);
    }

    @Test
    public void cancelBeforeTheResultSilencesTheCallback() throws Exception {
        // The 200 ms server delay keeps the result from arriving before cancel() runs.
        try (LocalHttp http = new LocalHttp(200, png(), 200)) {
            loader.load(http.url("/banner.png"), cache, callback);
            loader.cancel();
            long end = System.currentTimeMillis() + 1_000;
            // The looper runs a full second, long past the delay, so any callback that slipped
            // through would show.
            LocalHttp.runMainLooperUntil(() -> System.currentTimeMillis() > end);
        }
        assertEquals(0, loaded);
        assertNull(failure);
    }
}
