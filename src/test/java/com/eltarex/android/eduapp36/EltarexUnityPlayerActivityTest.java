/*
 * Checks, under Robolectric, that the manifest's launcher activity is EltarexUnityPlayerActivity
 * and that the share, follow and copy actions work. Each test launches the activity fresh and may
 * register LINE in the shadow package manager. It then calls Kicker or LinePlatformUtility and
 * reads the started intent, the clipboard or the latest toast.
 */
package com.eltarex.android.eduapp36;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.eltarex.helper.LinePlatformUtility;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EltarexUnityPlayerActivityTest {

    /**
     * Expected share text, three lines joined by newlines; the LINE send test expects it
     * URL-encoded as UTF-8, and the copy test expects it verbatim.
     */
    private static final String SENTENCE = "「宇宙はっけん隊」\nhttp://examplestudio.example/l/36\nエグザンプルの知育アプリ";

    private final Kicker kicker = new Kicker();
    private Application app;
    private Activity activity;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so a wrong launcher entry fails every test
        // here rather than only the class check.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
    }

    /**
     * Registering a package under LINE's package name is what flips isLineReady from 0 to 1; until
     * a test calls this, LINE counts as absent.
     */
    private void installLine() {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.applicationInfo = new ApplicationInfo();
        line.applicationInfo.packageName = line.packageName;
        shadowOf(app.getPackageManager()).installPackage(line);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so consecutive calls see consecutive
     * starts; it returns null when nothing was started, and this line would then throw.
     */
    private String startedUri() {
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void launcherStartsTheActivityAsUnitysCurrentActivity() {
        assertEquals(EltarexUnityPlayerActivity.class, activity.getClass());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void isLineReadyFollowsTheLineInstall() {
        // Kicker and a fresh LinePlatformUtility must agree both before and after the install.
        assertEquals(0, kicker.isLineReady(activity));
        assertEquals(0, new LinePlatformUtility().isLineReady(activity));
        installLine();
        assertEquals(1, kicker.isLineReady(activity));
        assertEquals(1, new LinePlatformUtility().isLineReady(activity));
    }

    @Test
    public void lineActionsOpenLineOnlyWhenInstalled() throws Exception {
        kicker.kickLineSend(activity);
        kicker.kickLineAddFriend(activity);
        // Null means neither LINE action queued any intent while LINE was absent.
        assertNull(shadowOf(activity).getNextStartedActivity());

        installLine();
        kicker.kickLineSend(activity);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, send.getAction());
        assertEquals("line://msg/text/" + URLEncoder.encode(SENTENCE, "UTF-8"), send.getDataString());
        kicker.kickLineAddFriend(activity);
        // %40 is the URL encoding of the @ in the account path.
        assertEquals("https://line.me/R/ti/p/%40examplestudio", startedUri());
    }

    @Test
    public void followActionsOpenTheirPages() {
        kicker.kickTwitterFollow(activity);
        // LINE is never installed in this test, so the follow pages open without it.
        assertEquals("https://twitter.com/intent/follow?screen_name=examplestudio", startedUri());
        kicker.kickFaceBookFollow(activity);
        assertEquals("https://www.facebook.com/examplestudio", startedUri());
        kicker.kickInstagramFollow(activity);
        assertEquals("https://www.instagram.com/examplestudio/?ref=badge", startedUri());
    }

    @Test
    public void copySentencePutsTheShareSentenceOnTheClipboard() {
        kicker.kickCopySentence(activity);
        assertEquals(SENTENCE, clipboardText());
        assertEquals("コピーしました。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void copyDataTransferKeyPutsTheKeyOnTheClipboard() {
        new LinePlatformUtility().kickCopyDataTransferKey(activity, "KEY-1234");
        assertEquals("KEY-1234", clipboardText());
        assertEquals("コピーしました。", ShadowToast.getTextOfLatestToast());
    }
}
