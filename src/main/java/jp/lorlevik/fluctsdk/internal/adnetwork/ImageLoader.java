/*
 * Downloads a bitmap by URL into a caller-supplied LruCache keyed by that URL, then notifies a
 * callback on the main thread. load answers straight from the cache on a hit. Otherwise it starts
 * a BitmapLoadTask on the shared thread pool, wrapping the callback so the loader's currentTask
 * reference is cleared when that task finishes. cancel stops whichever task is currently tracked.
 */
package jp.lorlevik.fluctsdk.internal.adnetwork;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoader {

    /**
     * Holds the most recently started download, or null when none is pending; this is the only
     * task that cancel can stop.
     */
    public BitmapLoadTask currentTask;

    public interface BitmapLoadCallback {
        void onLoaded(LruCache<String, Bitmap> cache);

        void onFailure(Exception e);
    }

    public static class BitmapLoadTask extends AsyncTask<String, Void, Exception> {
        public final LruCache<String, Bitmap> cache;
        public final BitmapLoadCallback callback;

        public BitmapLoadTask(LruCache<String, Bitmap> cache, BitmapLoadCallback callback) {
            this.cache = cache;
            this.callback = callback;
        }

        @Override
        public Exception doInBackground(String... params) {
            Exception e = null;
            // Only the first URL is used, and it also serves as the cache key.
            final String url = params[0];
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) (new URL(url)).openConnection();
                int status = con.getResponseCode();
                // Any status outside 200 to 299 fails without reading the body; for example, 304
                // and 404 both give INVALID_HTTP_STATUS.
                if (status < HttpURLConnection.HTTP_OK || status >= HttpURLConnection.HTTP_MULT_CHOICE) {
                    e = new BitmapLoadException(BitmapLoadException.BitmapLoadError.INVALID_HTTP_STATUS);
                } else {
                    InputStream is = con.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    if (bitmap == null) {
                        // A null bitmap means the stream could not be decoded, so nothing is
                        // cached.
                        e = new BitmapLoadException(BitmapLoadException.BitmapLoadError.CACHE_FAILURE);
                    } else {
                        cache.put(url, bitmap);
                        is.close();
                    }
                }
            } catch (Exception ex) {
                e = ex;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            // A null return means the bitmap is now in the cache. The error is returned instead of
            // thrown so that onPostExecute can report it on the main thread.
            return e;
        }

        @Override
        public void onPostExecute(Exception e) {
            if (e != null) {
                callback.onFailure(e);
            } else {
                callback.onLoaded(cache);
            }
        }
    }

    public static class BitmapLoadException extends Exception {
        public BitmapLoadException(BitmapLoadError error) {
        }

        public enum BitmapLoadError {
            INVALID_HTTP_STATUS,
            CACHE_FAILURE
        }
    }

    public void load(String url, LruCache<String, Bitmap> cache, final BitmapLoadCallback callback) {
        // On a cache hit the callback runs synchronously on the calling thread and no task is
        // started.
        if (cache.get(url) == null) {
            currentTask = new BitmapLoadTask(cache, new BitmapLoadCallback() {
                @Override
                public void onLoaded(LruCache<String, Bitmap> cache) {
                    // Only this load's own task is cleared, so cancel() still reaches a newer one.
                    if (currentTask != null && currentTask.callback == this) {
                        currentTask = null;
                    }
                    callback.onLoaded(cache);
                }

                @Override
                public void onFailure(Exception e) {
                    if (currentTask != null && currentTask.callback == this) {
                        currentTask = null;
                    }
                    callback.onFailure(e);
                }
            });

            currentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } else {
            callback.onLoaded(cache);
        }
    }

    /**
     * A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the callback of a
     * cancelled load is never invoked.
     */
    public void cancel() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
    }
}
