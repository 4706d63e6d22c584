/*
 * Runs as a command-line program: main runs the one JUnit test in this class under Robolectric,
 * prints each failure's trace and exits 0 on success or 1 otherwise. The test registers LINE,
 * launches the manifest's launcher activity, then calls each Kicker action and the data-transfer
 * key copy in turn. After each it prints the intent started or the clipboard and toast left. It
 * ends by printing the user id twice and the country.
 */
package com.eltarex.android.eduapp36;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.eltarex.helper.LinePlatformUtility;
import com.eltarex.util.EltarexAccessLogUtility;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, the Android host, as a phone's launcher does, on a phone with
 * LINE installed, then does the Unity game's part: it calls the Java side and prints what came of
 * each call.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Writes to the standard output descriptor directly, bypassing System.out. It uses UTF-8 so
     * the Japanese share text prints intact, and autoflush so each line appears at once.
     */
    private static final PrintStream out =
            new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            out.println(failure.getTrace());
        }
        // The exit status lets a calling script tell whether the run passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.applicationInfo = new ApplicationInfo();
        line.applicationInfo.packageName = line.packageName;
        // LINE is installed before the launch so isLineReady prints 1 and both LINE actions start
        // intents instead of nothing.
        shadowOf(app.getPackageManager()).installPackage(line);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcherActivity =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, which also makes it
        // UnityPlayer.currentActivity.
        Activity activity = Robolectric.buildActivity(launcherActivity, launch).setup().get();
        out.println("started: " + activity.getClass().getName());

        Kicker kicker = new Kicker();
        out.println("isLineReady: " + kicker.isLineReady(activity));
        // Each action is printed right after it, since printStarted takes the next queued intent
        // and would otherwise pair a line with an earlier call.
        kicker.kickLineSend(activity);
        printStarted(activity, "kickLineSend");
        kicker.kickLineAddFriend(activity);
        printStarted(activity, "kickLineAddFriend");
        kicker.kickTwitterFollow(activity);
        printStarted(activity, "kickTwitterFollow");
        kicker.kickFaceBookFollow(activity);
        printStarted(activity, "kickFaceBookFollow");
        kicker.kickInstagramFollow(activity);
        printStarted(activity, "kickInstagramFollow");
        kicker.kickCopySentence(activity);
        printCopied(activity, "kickCopySentence");
        new LinePlatformUtility().kickCopyDataTransferKey(activity, "TRANSFER-KEY-0123");
        printCopied(activity, "kickCopyDataTransferKey");

        out.println("getUserId: " + EltarexAccessLogUtility.getUserId());
        // The second call returns the stored id, so both lines match.
        out.println("getUserId again: " + EltarexAccessLogUtility.getUserId());
        out.println("getCountry: " + EltarexAccessLogUtility.getCountry());
    }

    private static void printStarted(Activity activity, String call) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A call that started nothing prints nothing started instead of failing.
        out.println(call + ": " + (started == null ? "nothing started" : started.getAction() + " " + started.getData()));
    }

    private static void printCopied(Activity activity, String call) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        out.println(call + ": clipboard [" + clipboard.getPrimaryClip().getItemAt(0).getText()
                + "], toast [" + ShadowToast.getTextOfLatestToast() + "]");
    }
}
