/*
 * Keeps a persistent store of event requests and sends them over HTTP one at a time on a single
 * Handler, from the head of the store. enqueue appends a JSON event and posts processNext, which
 * picks the head event, skips near-duplicates and calls sendCurrent. The shared RequestCallback
 * either finishes the event (finishCurrent removes it and posts the next pass) or calls
 * scheduleRetry, which re-sends it via retry after a growing delay. A retry counter kept in
 * preferences outlives the process, and the State field gates every step. init must run first,
 * because handler and eventStore are set only there.
 */
package com.ads.eventqueue;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ads.device.DeviceInfo;
import com.ads.log.Logger;
import com.ads.network.HttpRequest;
import com.ads.network.HttpResponse;
import com.ads.network.http.HttpMethod;
import com.ads.network.http.RequestCallback;
import com.ads.util.AdUtils;
import com.ads.util.HandlerUtils;
import com.ads.util.PersistentQueue;
import com.ads.util.PreferenceUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends queued event requests one at a time, in FIFO order.
 */
public class EventSender {
    /**
     * Holder idiom: the JVM creates INSTANCE lazily, on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final EventSender INSTANCE = new EventSender();
    }

    public static EventSender getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private Context context;

    private SendCallback listener;

    private RequestCallback requestCallback;

    /**
     * IDLE means the next processNext pass may send; RUNNING means a request or a retry is
     * pending, so processNext backs off; PAUSE blocks everything until resume.
     */
    private State state;

    private Handler handler;

    /**
     * Duplicate window in seconds; processNext multiplies it by 1000, giving 3000 ms.
     */
    private static int retryIntervalSec = 3;
    /**
     * Used by sendCurrent when an event carries no sendType.
     */
    private static String defaultSendType = "GET";

    private JSONObject currentEvent;
    private PersistentQueue eventStore = null;

    // Parameters to be replaced with real values
    private HashMap<String, String> params;
    /**
     * scheduleRetry gives up once the counter read before incrementing reaches this value.
     */
    private int maxRetries = 5;
    /**
     * Seconds multiplied by the squared retry count in scheduleRetry.
     */
    private int retryDelayFactor = 30;
    /**
     * Never assigned in the shown code, so it stays false and a background HandlerThread is used.
     */
    private boolean useMainLooper;

    // Keeps track of last request time for deduplicating events coming in.
    private long lastSendTime = 0;

    /**
     * Shared instance, so pause can remove it from the handler by identity.
     */
    private Runnable processTask = new Runnable() {
        @Override
        public void run() {
            processNext();
        }
    };

    private Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            retry();
        }
    };


    private enum State {
        IDLE, RUNNING, PAUSE
    }


    // Instantiation is prevented for helper classes, use init/pause/resume/setListener instead.
    private EventSender() {


    }


    /**
     * A retry counter above zero means an earlier run failed mid-event. The head of the store is
     * then restored as currentEvent, so resume retries it instead of picking a new one.
     */
    public static void init(Context context) {
        EventSender instance = EventSender.getInstance();
        instance.context = context;
        instance.state = State.IDLE;
        instance.handler = instance.createHandler();
        instance.params = new HashMap<>();
        // Opened only once, so calling init again keeps the same store.
        if (instance.eventStore == null)
            instance.eventStore = PersistentQueue.open("event", context);
        if (instance.hasPendingRetry())
            instance.currentEvent = instance.nextEvent();
    }

    public static void pause() {
        EventSender instance = EventSender.getInstance();
        // Both shared tasks are removed before the state flips, so no queued pass or retry runs
        // while paused.
        instance.handler.removeCallbacks(instance.processTask);
        instance.handler.removeCallbacks(instance.retryTask);
        instance.state = State.PAUSE;
    }

    public static void resume() {
        EventSender instance = EventSender.getInstance();
        // A pending retry resumes through the counted retry path; otherwise the state is reset to
        // IDLE so processNext is not blocked.
        if (instance.hasPendingRetry())
            instance.scheduleRetry();
        else {
            instance.state = State.IDLE;
            instance.handler.post(instance.processTask);
        }
    }

    public static void setListener(SendCallback listener) {
        EventSender.getInstance().listener = listener;
    }

    /**
     * Reuses an existing handler, so repeated init calls do not start extra threads.
     */
    private Handler createHandler() {
        if (handler == null) {
            if (useMainLooper) {
                handler = new Handler(Looper.getMainLooper());
            } else {
                HandlerThread sQueueThread = new HandlerThread("exampleSdkEvent");
                sQueueThread.start();
                handler = new Handler(sQueueThread.getLooper());
            }
        }
        return handler;
    }

    /**
     * Instance params are replaced first, then device and app values; every value is URL-encoded.
     * Placeholders that need a Context stay unreplaced when context is null.
     */
    private String expandPlaceholders(String url) {
        url = replaceParams(url, params);
        url = url
                .replace("__SDK_TIME__", AdUtils.urlEncode(String.valueOf(System.currentTimeMillis() / 1000)))
                .replace("__USER_AGENT__", AdUtils.urlEncode(DeviceInfo.getUserAgent()))
                .replace("__OS_VERSION__", AdUtils.urlEncode(DeviceInfo.getOsVersion()))
                .replace("__OS__", AdUtils.urlEncode(DeviceInfo.getOsName()))
                .replace("__MODEL__", AdUtils.urlEncode(DeviceInfo.getModel()))
                .replace("__HARDWARE_VERSION__", AdUtils.urlEncode(String.valueOf(1)))
                .replace("__MAKER__", AdUtils.urlEncode(DeviceInfo.getMaker()));
        if (context != null) {
            url = url
                    .replace("__LANGUAGE__", AdUtils.urlEncode(DeviceInfo.getLanguage(context)))
                    .replace("__DEVICE_TYPE__", AdUtils.urlEncode(String.valueOf(DeviceInfo.getDeviceType(context))))
                    .replace("__COUNTRY__", AdUtils.urlEncode(DeviceInfo.getCountry(context)))
                    .replace("__CONNECTION_TYPE__", AdUtils.urlEncode(String.valueOf(DeviceInfo.getConnectionType(context))))
                    .replace("__CARRIER_NAME__", AdUtils.urlEncode(DeviceInfo.getCarrierName(context)))
                    .replace("__APP_VERSION__", AdUtils.urlEncode(DeviceInfo.getAppVersion(context)))
                    .replace("__APP_BUNDLE__", AdUtils.urlEncode(DeviceInfo.getAppBundle(context)))
                    .replace("__IFA__", AdUtils.urlEncode(DeviceInfo.getAdvertisingId(context)));
        }
        return url;
    }

    /**
     * Keys are matched literally as substrings of the URL, and only the values are encoded. A null
     * map leaves the URL unchanged.
     */
    private String replaceParams(String url, HashMap<String, String> params) {
        if (params != null)
            for (Map.Entry<String, String> entry : params.entrySet()) {
                url = url.replace(entry.getKey(), AdUtils.urlEncode(entry.getValue()));
            }
        return url;
    }

    /**
     * Sends the given URL. Expands placeholders on the URL in the process.
     */
    public static void sendGet(String url) {
        EventSender instance = EventSender.getInstance();
        url = instance.expandPlaceholders(url);

        enqueue("GET", url, null, null);
    }

    /**
     * Sends the given URL. Expands placeholders and replaces HashMap parameters in the process.
     */
    public static void sendGetWithParams(String url, HashMap<String, String> params) {
        // Placeholders are expanded before the caller's map is applied, so caller keys cannot
        // override built-in placeholders already replaced.
        EventSender instance = EventSender.getInstance();
        url = instance.expandPlaceholders(url);
        url = instance.replaceParams(url, params);

        enqueue("GET", url, null, null);
    }

    /**
     * The key/value pair is stored only for POST events with both parts non-empty. The GET senders
     * here pass nulls. The event is persisted before the processing pass is posted, so it survives
     * a process restart even if never sent.
     */
    private static void enqueue(String sendType, String url, String key, String value) {
        EventSender instance = EventSender.getInstance();
        Map<String, Object> eventMap = new HashMap<>();
        eventMap.put("sendType", sendType);
        eventMap.put("url", url);

        if (sendType.equals("POST")) {
            if (AdUtils.isNotEmpty(key) && AdUtils.isNotEmpty(value)) {
                eventMap.put(key, value);
            }
        }
        JSONObject jsonObject = new JSONObject(eventMap);
        instance.eventStore.append(jsonObject);
        instance.handler.post(instance.getProcessTask());
    }

    /**
     * Clears any event processing state accrued by this sender.
     */
    public static void reset() {
        EventSender instance = EventSender.getInstance();
        instance.lastSendTime = 0;
        instance.state = State.IDLE;
    }


    /**
     * With useMainLooper, a new Runnable is built on each call; otherwise the shared processTask
     * is returned.
     */
    private Runnable getProcessTask() {
        Runnable newTask;
        if (useMainLooper) {
            newTask = new Runnable() {
                @Override
                public void run() {
                    processNext();
                }
            };
        } else {
            newTask = processTask;
        }
        return newTask;
    }

    /**
     * At most one request is in flight, because RUNNING makes this return early. An empty store
     * ends in reset. Example: same URL as the previous event and lastSendTime 1000 ms ago, 1000 <
     * 3000, so the pass is reposted after 3000 ms and the state stays IDLE.
     */
    private void processNext() {
        if (state.equals(State.RUNNING) || isBlocked())
            return;
        JSONObject oldEvent = currentEvent;
        currentEvent = nextEvent();
        if (currentEvent != null) {
            boolean sendNow = true;
            // add condition for duplication check
            if (isSameEvent(oldEvent)) {
                if (System.currentTimeMillis() < (lastSendTime + retryIntervalSec * 1000)) {
                    sendNow = false;
                    HandlerUtils.postDelayed(handler, getProcessTask(), retryIntervalSec * 1000);
                }
            }

            if (sendNow) {
                state = State.RUNNING;
                sendCurrent();
            } else
                state = State.IDLE;
        } else {
            reset();
        }
    }

    /**
     * Paused or offline; either one stops new sends and retries.
     */
    private boolean isBlocked() {
        return state.equals(State.PAUSE) || !AdUtils.isNetworkAvailable(context);
    }

    /**
     * GET events (or those with no type) match on URL alone; other types must also match the
     * stored parameter string.
     */
    private boolean isSameEvent(JSONObject oldEvent) {
        boolean eventSame = false;
        if (oldEvent == null || currentEvent == null) return false;

        String sendType = getSendType();
        String paramString = getParamString();
        String urlString = getUrl();

        eventSame = oldEvent.optString("url", "").equals(urlString);

        if (AdUtils.isEmpty(sendType) || "GET".equals(sendType)) {
            return eventSame;
        } else {
            eventSame = eventSame && oldEvent.optString("pramString", "").equals(paramString);
            return eventSame;
        }
    }

    private Runnable getRetryTask() {
        Runnable newTask;
        if (useMainLooper) {
            newTask = new Runnable() {
                @Override
                public void run() {
                    retry();
                }
            };
        } else {
            newTask = retryTask;
        }
        return newTask;
    }

    /**
     * The counter passed to onRetry was already incremented by scheduleRetry, so the first retry
     * reports 1.
     */
    private void retry() {
        // Offline, the state goes back to IDLE so that the next enqueue or resume sends again.
        if (isBlocked()) {
            if (state == State.RUNNING)
                state = State.IDLE;
            return;
        }

        int retryCount = PreferenceUtils.getInt(context, "GlossomAdsLibrary", "eventRetry", 0);

        if (listener != null) {
            String decodedUrl = AdUtils.urlDecode(getUrl());
            if (decodedUrl != null) {
                listener.onRetry(decodedUrl, retryCount);
            } else {
                Logger.debug("retry event failed. decoded url is null");
            }
        }

        Logger.debug("retry event request (url = " + AdUtils.urlDecode(getUrl()) + ", count = " + retryCount + ")");

        sendCurrent();
    }

    /**
     * Clearing the counter here keeps the next event from inheriting earlier failures. While
     * paused, nothing is posted and resume restarts processing.
     */
    private void finishCurrent() {
        removeCurrent();

        PreferenceUtils.putInt(context, "GlossomAdsLibrary", "eventRetry", 0);

        if (state == State.PAUSE)
            return;
        state = State.IDLE;
        handler.post(getProcessTask());
    }

    /**
     * Returns the unfinished current event before looking at the store, so a failed event is sent
     * again rather than skipped. Events leave the store only through removeCurrent.
     */
    private synchronized JSONObject nextEvent() {
        if (currentEvent != null)
            return currentEvent;
        return eventStore.size() > 0 ? eventStore.head() : null;
    }

    private void removeCurrent() {
        if (currentEvent != null) {
            eventStore.remove(currentEvent);
            currentEvent = null;
        }
    }

    private void sendCurrent() {
        // Set before sending, so the duplicate window in processNext counts from the attempt, not
        // the response.
        lastSendTime = System.currentTimeMillis();
        final String urlStr = getUrl();
        String paramStr = getParamString();

        if (listener != null)
            listener.onSend(urlStr);

        Logger.debug("sQueue urlStr : " + urlStr);
        // An event without a URL cannot be sent, so it is reported as failed and removed at once.
        if (AdUtils.isEmpty(urlStr)) {
            if (listener != null) {
                String decodedUrl = AdUtils.urlDecode(urlStr);
                if (decodedUrl != null) {
                    listener.onFinish(decodedUrl, false);
                } else {
                    Logger.debug("send finish event failed. decoded url is null");
                }
            }
            finishCurrent();
            return;
        }

        String sendType = getSendType();
        sendType = AdUtils.isEmpty(sendType) ? defaultSendType : sendType;

        if (context != null) {
            HttpRequest request = null;
            if ("GET".equals(sendType)) {
                // The two 60000 values give the request 60-second limits.
                request = new HttpRequest(context, getRequestCallback(), urlStr, HttpMethod.GET, 60000, 60000);
            } else {
                request = new HttpRequest(context, getRequestCallback(), urlStr, HttpMethod.POST, paramStr, 60000, 60000);
            }

            // When the request cannot start, the event stays current and the store is unchanged,
            // so the pass reposted after 1000 ms tries the same event again.
            if (!request.start()) {
                if (listener != null) {
                    String decodedUrl = AdUtils.urlDecode(urlStr);
                    if (decodedUrl != null) {
                        listener.onFinish(decodedUrl, false);
                    } else {
                        Logger.debug("send finish event failed. decoded url is null");
                    }
                }
                request.cancel();
                state = State.IDLE;
                HandlerUtils.postDelayed(handler, getProcessTask(), 1000);
            }
        }
    }

    /**
     * Created lazily and shared by every request. Its outcome always goes through finishCurrent or
     * scheduleRetry, which move the state out of RUNNING.
     */
    private RequestCallback getRequestCallback() {
        if (requestCallback == null) {
            requestCallback = new RequestCallback() {
                @Override
                public void onComplete(HttpResponse result) {
                    // A cancelled result counts as a failure even if it reports success.
                    if (!result.isCancelled() && result.isSuccess()) {

                        if (listener != null) {
                            String decodedUrl = AdUtils.urlDecode(result.getUrl());
                            if (decodedUrl != null) {
                                listener.onFinish(decodedUrl, true);
                            } else {
                                Logger.debug("send finish event failed. decoded url is null");
                            }
                        }
                        Logger.debug("send event url = " + AdUtils.urlDecode(result.getUrl()));
                        finishCurrent();
                    } else {
                        String failureReason = result.getErrorMessage();
                        Logger.debug("failed to send event url = " + AdUtils.urlDecode(result.getUrl()) + ", reason = " + failureReason);

                        // A failure with an empty result URL is treated as final. Any other
                        // failure goes through the counted retry path, except while paused: resume
                        // then sends the event again.
                        if (AdUtils.isNotEmpty(result.getUrl())) {
                            if (state != State.PAUSE)
                                scheduleRetry();
                        } else {
                            if (listener != null) {
                                String decodedUrl = AdUtils.urlDecode(result.getUrl());
                                if (decodedUrl != null) {
                                    listener.onFinish(decodedUrl, false);
                                } else {
                                    Logger.debug("send finish event failed. decoded url is null");
                                }
                            }
                            finishCurrent();
                        }
                    }
                }
            };
        }
        return requestCallback;
    }

    /**
     * The counter is read before it is incremented, so the delays are 0^2*30 = 0 s, then 30 s, 120
     * s, 270 s and 480 s. On the sixth failure the count read is 5, which is not below 5, so the
     * event is reported failed and dropped; finishCurrent then resets the counter.
     */
    private void scheduleRetry() {
        // Without a network, nothing is scheduled and the counter is left unchanged. The state goes
        // back to IDLE so that the next enqueue or resume sends the event again.
        if (!AdUtils.isNetworkAvailable(context)) {
            state = State.IDLE;
            return;
        }

        // RUNNING keeps processNext from sending another event while the retry waits.
        state = State.RUNNING;

        int retryCount = getRetryCount();
        incrementRetryCount();

        if (retryCount < maxRetries) {
            if (!AdUtils.isNetworkAvailable(context)) {
                state = State.IDLE;
                return;
            }

            // delay grows with the square of the retry count
            int delay = retryCount * retryCount * retryDelayFactor * 1000;
            Logger.debug("wait before retry event(" + delay / 1000 + " sec)");
            HandlerUtils.postDelayed(handler, getRetryTask(), delay);
        } else {
            if (listener != null) {
                String decodedUrl = AdUtils.urlDecode(getUrl());
                if (decodedUrl != null) {
                    listener.onFinish(decodedUrl, false);
                } else {
                    Logger.debug("send finish event failed. decoded url is null");
                }
            }
            finishCurrent();
        }
    }

    /**
     * Stored in preferences, so the count persists across process restarts; it is 0 when absent.
     */
    private int getRetryCount() {
        return PreferenceUtils.getInt(context, "GlossomAdsLibrary", "eventRetry", 0);
    }

    private boolean hasPendingRetry() {
        return getRetryCount() > 0;
    }

    private void incrementRetryCount() {
        int count = getRetryCount() + 1;
        PreferenceUtils.putInt(context, "GlossomAdsLibrary", "eventRetry", count);
    }


    /**
     * Null when there is no current event or it has no url.
     */
    public String getUrl() {
        if (currentEvent != null) {
            return currentEvent.optString("url", null);
        }
        return null;
    }

    public String getSendType() {
        if (currentEvent != null) {
            return currentEvent.optString("sendType", null);
        }
        return null;
    }

    /**
     * Reads the parameter string the event may carry for non-GET requests; null when absent.
     */
    public String getParamString() {
        if (currentEvent != null) {
            return currentEvent.optString("pramString", null);
        }
        return null;
    }

    /**
     * onSend fires before each attempt; onRetry and onFinish receive URL-decoded URLs and are
     * skipped when decoding returns null.
     */
    public interface SendCallback {
        void onSend(String urlStr);

        void onRetry(String urlStr, int count);

        void onFinish(String urlStr, boolean success);
    }
}
