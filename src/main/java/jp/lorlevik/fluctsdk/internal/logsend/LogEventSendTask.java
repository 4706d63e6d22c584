/*
 * Uploads stored log events in batches and deletes them from the store only after the server has
 * accepted them. doInBackground walks the store's endpoints and posts up to ten entries for each
 * as one JSON array body. After a delivered response it removes those entries by id. It returns
 * early when a batch is not delivered, and calls the listener's onFinished on each of its return
 * paths.
 */
package jp.lorlevik.fluctsdk.internal.logsend;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.DeviceInfo;
import jp.lorlevik.fluctsdk.internal.adnetwork.AdResponse;
import jp.lorlevik.fluctsdk.internal.adnetwork.HttpClient;
import jp.lorlevik.fluctsdk.internal.adnetwork.HttpMethod;
import jp.lorlevik.fluctsdk.internal.adnetwork.HttpRequest;

public class LogEventSendTask extends AsyncTask<Void, Void, Void> {

    public interface SendFinishListener {
        void onFinished();
    }

    public static final String LOG_TAG = "e";

    public final WeakReference<Context> contextRef;
    public final LogEventStore store;
    public SendFinishListener listener;

    public LogEventSendTask(LogEventStore store, Context context) {
        this.store = store;
        contextRef = new WeakReference<Context>(context);
    }

    /**
     * A missing response, 503 or 504 counts as not delivered. Any other status, even 400 or 500,
     * counts as delivered, so those entries are removed and not retried.
     */
    public static boolean isDelivered(AdResponse response) {
        return response != null
                && response.getStatusCode() != HttpURLConnection.HTTP_UNAVAILABLE
                && response.getStatusCode() != HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
    }

    /**
     * Each entry's json is appended unchanged, separated by commas: entries {"a":1} and {"b":2}
     * give [{"a":1},{"b":2}], and an empty list gives [].
     */
    public String toJsonArray(List<LogEventStore.LogEventEntry> entrys) {
        StringBuilder data = new StringBuilder();

        data.append("[");
        boolean isFirst = true;
        for (LogEventStore.LogEventEntry entry : entrys) {
            if (isFirst) {
                isFirst = false;
            } else {
                data.append(",");
            }
            data.append(entry.json);
        }
        data.append("]");
        return data.toString();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    public void setListener(SendFinishListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }

    @Override
    public Void doInBackground(Void... params) {
        // Each endpoint value is used directly as the URL the batch is posted to.
        for (String groupId : store.getEndpoints()) {
            // At most 10 entries go in each request; any others stay in the store for a later run.
            List<LogEventStore.LogEventEntry> jsonLogList = store.getEntries(groupId, 10);

            if (jsonLogList.isEmpty()) {
                // データが無い場合は終了
                if (listener != null) {
                    listener.onFinished();
                }
                return null;
            }

            AdResponse response = postEvents(groupId, jsonLogList);

            if (!isDelivered(response)) {
                LorlevikInternalLog.d(LOG_TAG, "failed to send LogEvents");
                if (listener != null) {
                    listener.onFinished();
                }
                return null;
            }

            LorlevikInternalLog.d(LOG_TAG, "Succeeded to send " + jsonLogList.size() + " LogEvents to " + groupId);
            // Entries are removed only after a delivered response, so a failed batch stays stored
            // and is sent again on the next run.
            removeSent(jsonLogList);
        }

        if (listener != null) {
            listener.onFinished();
        }
        return null;
    }

    public final AdResponse postEvents(String url, List<LogEventStore.LogEventEntry> jsonLogList) {
        try {
            Context context = contextRef.get();
            // The default User-Agent is loaded only on API level JELLY_BEAN_MR1 and above, and
            // only while the context is still reachable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && context != null) {
                DeviceInfo.loadDefaultUserAgent(context);
            }
            HttpRequest request = new HttpRequest.HttpRequestBuilder(url)
                    .method(HttpMethod.POST)
                    .header("Content-Type", "application/json")
                    .header("User-Agent", DeviceInfo.getUserAgent())
                    .body(toJsonArray(jsonLogList))
                    .build();
            HttpClient client = new HttpClient();
            client.setTimeout(10000);
            AdResponse response = client.execute(request);
            onSendFinished();
            return response;
        } catch (IOException e) {
            return null;
        }
    }

    public final void removeSent(List<LogEventStore.LogEventEntry> jsonLogList) {
        for (LogEventStore.LogEventEntry entry : jsonLogList) {
            store.remove(entry.id);
        }
    }

    public final void onSendFinished() {
        // Intentionally does nothing.
    }
}
