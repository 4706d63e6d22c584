/*
 * Runs one ad request off the main thread and reports the outcome back on the main thread.
 * doInBackground copies the prepared request and adds storage and User-Agent values. Unless
 * child-directed treatment is required, it also adds the advertising ID and limit-ad-tracking
 * flag, then executes the request. Every outcome, including any exception, is packed into a
 * TaskResult, which onPostExecute routes to the listener's onSuccess or onFailure. Any advertising
 * info read along the way travels with both outcomes inside AdRequestResult.
 */
package jp.lorlevik.fluctsdk.internal.adnetwork;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.AdvertisingInfoProvider;
import jp.lorlevik.fluctsdk.internal.DeviceInfo;
import jp.lorlevik.fluctsdk.shared.AdvertisingInfo;

public class AdLoader extends AsyncTask<Void, Void, AdLoader.TaskResult> {

    public interface AdRequestListener {
        void onSuccess(AdResponse response, AdRequestResult info);

        void onFailure(AdResponse response, Exception error, AdRequestResult info);
    }

    public static final String LOG_TAG = "c";
    /**
     * Held weakly so a pending request does not keep the Context alive; it may be null by the time
     * doInBackground runs.
     */
    public final WeakReference<Context> contextRef;
    public final HttpRequest request;
    public final boolean childDirectedTreatmentRequired;
    /**
     * Set this before the task finishes; if it is still null then, the result is dropped without
     * any callback.
     */
    public AdRequestListener listener;

    public AdLoader(Context context, HttpRequest request, boolean childDirectedTreatmentRequired) {
        this.contextRef = new WeakReference<Context>(context);
        this.request = request;
        this.childDirectedTreatmentRequired = childDirectedTreatmentRequired;
    }

    public void setListener(AdRequestListener listener) {
        this.listener = listener;
    }

    @Override
    public AdLoader.TaskResult doInBackground(Void... params) {
        AdLoader.TaskResult result;
        AdvertisingInfo advertisingInfo = null;
        try {
            Context context = contextRef.get();
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                DeviceInfo.loadDefaultUserAgent(context);
            }
            HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(request);
            builder.param("asc", DeviceInfo.getAvailableStorageLabel())
                    .header("User-Agent", DeviceInfo.getUserAgent());
            // The advertising ID is read only when child-directed treatment is off and the context
            // is still reachable. Otherwise advertisingInfo stays null and the request goes out
            // without ifa and lmt.
            if (!childDirectedTreatmentRequired && context != null) {
                AdvertisingInfoProvider adProvider = new AdvertisingInfoProvider();
                advertisingInfo = adProvider.getAdvertisingInfo(context);
                if(advertisingInfo != null) {
                    builder.param("ifa", advertisingInfo.getAdvertisingId());
                    // Limit-ad-tracking is sent as "1" when on and "0" when off.
                    builder.param("lmt", advertisingInfo.isLmt() ? "1" : "0");
                }
            }

            HttpClient client = new HttpClient();
            HttpRequest req = builder.build();
            LorlevikInternalLog.d(LOG_TAG, "url: " + req.getUrl());
            AdResponse response = client.execute(req);
            LorlevikInternalLog.dLarge(LOG_TAG, response.getBody());
            result = new TaskResult(response, null, new AdLoader.AdRequestResult(advertisingInfo));
        } catch (Exception e) {
            // Any exception, from building the request through reading the response, lands here
            // with a null response. advertisingInfo is kept if it was read before the failure.
            result = new TaskResult(null, e, new AdLoader.AdRequestResult(advertisingInfo));
        }
        return result;
    }

    @Override
    public void onPostExecute(AdLoader.TaskResult result) {
        if (listener == null) {
            return;
        }
        // Only a non-null response with status 200 counts as success. A 204 or 500 response goes
        // to onFailure with that response and a null error, while an exception gives a null
        // response and the caught error.
        if (result.getResponse() != null && result.getResponse().getStatusCode() == HttpURLConnection.HTTP_OK) {
            listener.onSuccess(result.getResponse(), result.getInfo());
        } else {
            listener.onFailure(result.getResponse(), result.getError(), result.getInfo());
        }
    }

    public static class TaskResult {
        public final AdResponse response;
        public final Exception error;
        public final AdRequestResult info;

        public TaskResult(AdResponse response, Exception error, AdRequestResult info) {
            this.response = response;
            this.error = error;
            this.info = info;
        }

        public AdRequestResult getInfo() {
            return info;
        }

        public AdResponse getResponse() {
            return response;
        }

        public Exception getError() {
            return error;
        }
    }

    public static class AdRequestResult {
        public final AdvertisingInfo advertisingInfo;

        public AdRequestResult(AdvertisingInfo advertisingInfo) {
            this.advertisingInfo = advertisingInfo;
        }

        public AdvertisingInfo getAdvertisingInfo() {
            return advertisingInfo;
        }
    }
}
