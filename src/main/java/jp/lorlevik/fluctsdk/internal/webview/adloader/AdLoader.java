/*
 * Requests an ad for a group and unit pair and turns the server's JSON into a webview AdResponse
 * delivered to a Listener. load builds a network loader through RequestFactory and runs it on the
 * AsyncTask thread pool. A successful request goes to handleResponse, and a failed request goes to
 * onFailed with SERVER_ERROR. handleResponse maps adStatus 204 to NO_ADS, any other non-200 status
 * to SERVER_ERROR, and 200 to parsing, where an unparsable ad gives NO_ADS.
 */
package jp.lorlevik.fluctsdk.internal.webview.adloader;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.internal.adnetwork.AdLoader.AdRequestListener;
import jp.lorlevik.fluctsdk.internal.adnetwork.AdLoader.AdRequestResult;
import jp.lorlevik.fluctsdk.internal.adnetwork.AdResponse;
import jp.lorlevik.fluctsdk.internal.adnetwork.RequestFactory;
import jp.lorlevik.fluctsdk.shared.MediaId;

import org.json.JSONException;
import org.json.JSONObject;

public class AdLoader {
    public static final String TAG = "c";
    public final String groupId;
    public final String unitId;
    public final int adType;
    public final int adSize;

    public final RequestFactory requestFactory;

    public final Listener listener;

    public interface Listener {
        void onSucceeded(jp.lorlevik.fluctsdk.internal.webview.adloader.AdResponse response);
        void onFailed(LorlevikErrorCode errorCode);
    }

    public AdLoader(@NonNull String groupId,
                    @NonNull String unitId,
                    int adType,
                    int adSize,
                    @NonNull RequestFactory requestFactory,
                    @NonNull Listener listener) {
        this.groupId = groupId;
        this.unitId = unitId;
        this.adType = adType;
        this.adSize = adSize;
        this.requestFactory = requestFactory;
        this.listener = listener;
    }

    public void load(Context context) {
        // Size and type are sent as decimal strings, for example adSize 2 becomes "2".
        jp.lorlevik.fluctsdk.internal.adnetwork.AdLoader loader =
                requestFactory.create(context,
                        new MediaId(groupId, unitId),
                        String.valueOf(adSize),
                        String.valueOf(adType));
        loader.setListener(new AdRequestListener() {
            @Override
            public void onSuccess(AdResponse response, AdRequestResult result) {
                // JSONExceptions from handleResponse, such as a malformed body or missing
                // adStatus, are reported as SERVER_ERROR instead of propagating.
                try {
                    LorlevikInternalLog.d(TAG, "success request g: %s, u: %s", groupId, unitId);
                    handleResponse(response);
                } catch (JSONException e) {
                    LorlevikInternalLog.d(TAG, "invalid json, error: %s", e.toString());
                    listener.onFailed(LorlevikErrorCode.SERVER_ERROR);
                }
            }

            @Override
            public void onFailure(AdResponse response, Exception error, AdRequestResult result) {
                LorlevikInternalLog.d(TAG, "failed request g: %s, u: %s", groupId, unitId);
                listener.onFailed(LorlevikErrorCode.SERVER_ERROR);
            }
        });
        // The request runs on the shared AsyncTask thread pool, so load returns before any
        // listener call.
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void handleResponse(AdResponse response) throws JSONException {
        JSONObject body = new JSONObject(response.getBody());

        // getInt throws JSONException when the key is absent or not numeric. The exception reaches
        // the onSuccess handler, which reports SERVER_ERROR.
        int adStatus = body.getInt("adStatus");
        if (adStatus == 204) {
            LorlevikInternalLog.d(TAG, "no ad");
            listener.onFailed(LorlevikErrorCode.NO_ADS);
            return;
        }

        // Any status other than 204 and 200, for example 500, is treated as a server error.
        if (adStatus != 200) {
            LorlevikInternalLog.d(TAG, "invalid ad status, ad status: %s", adStatus);
            listener.onFailed(LorlevikErrorCode.SERVER_ERROR);
            return;
        }

        jp.lorlevik.fluctsdk.internal.webview.adloader.AdResponse parsedResponse =
                jp.lorlevik.fluctsdk.internal.webview.adloader.AdResponse.fromJson(body, unitId);
        // A 200 status whose body fromJson cannot turn into a response counts as no ad, not as a
        // server error.
        if (parsedResponse == null) {
            listener.onFailed(LorlevikErrorCode.NO_ADS);
            return;
        }

        listener.onSucceeded(parsedResponse);
    }
}
