/*
 * On a background thread, calls loadProvider on one log event and then adds it to the
 * LogEventStore; only the first event passed to execute is handled.
 */
package jp.lorlevik.fluctsdk.internal.logsend;

import android.os.AsyncTask;

import jp.lorlevik.fluctsdk.shared.logevent.LogEvent;

public class LogEventDispatchTask extends AsyncTask<LogEvent, Void, Void> {

    public final LogEventStore listener;

    public LogEventDispatchTask(LogEventStore listener) {
        this.listener = listener;
    }

    @Override
    public Void doInBackground(LogEvent... params) {
        LogEvent logEvent = params[0];
        logEvent.loadProvider();
        listener.addEvent(logEvent);
        return null;
    }
}
