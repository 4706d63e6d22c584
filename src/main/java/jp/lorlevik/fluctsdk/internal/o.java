/*
 * Shared base for a native ad. Subclasses supply a Context, a j object that is read for ad fields
 * and URL lists, an AdEventTracker, a bitmap cache and further URL lists, and this class wires up
 * clicks, images, impressions and events on top of them. Images load into the cache; f then shows
 * the bitmap, makes the view clickable and reports to the listener. n builds two i0.p trackers on
 * c_3, and their callbacks post impression events and send tracking URLs. Clicks pass through
 * a(View), which tries to open a URL and then calls onClicked. a() and b() stop the trackers.
 */
package jp.lorlevik.fluctsdk.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikErrorCode;
import jp.lorlevik.fluctsdk.LorlevikInternalLog;
import jp.lorlevik.fluctsdk.LorlevikNativeAdAdchoiceView;
import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.shared.network.AdEventTracker;

public abstract class o {

    /**
     * The listener must be set before any click or image callback, because those call it without a
     * null check.
     */
    public g a_3;
    /**
     * Receives every event posted through a(h0.f event), so it must be set before the first event.
     */
    public jp.lorlevik.fluctsdk.internal.h0.g b_3;
    /**
     * The ad view. It should be set through b(View) before n(), because the trackers and h() use
     * it.
     */
    public View c_3;
    /**
     * Built on first call to l() and reused after that.
     */
    public jp.lorlevik.fluctsdk.internal.i0.p d_3;
    /**
     * Built on first call to m() and reused after that.
     */
    public jp.lorlevik.fluctsdk.internal.i0.p e_3;

    public abstract jp.lorlevik.fluctsdk.internal.h0.f a(jp.lorlevik.fluctsdk.internal.h0.f.a type);

    public abstract void a(g listener);

    public abstract AdEventTracker c();

    public abstract j d();

    public abstract Context e();

    public abstract List<String> f();

    public abstract List<String> k();

    public abstract LruCache<String, Bitmap> g();

    public abstract String i();

    // Opens the URL only when some activity can handle it.
    public boolean a(final String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // MATCH_DEFAULT_ONLY limits matches to activities with CATEGORY_DEFAULT, which is what
        // startActivity resolves against, so a true result means the launch has a target.
        List<ResolveInfo> resolvers = e().getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolvers == null || resolvers.isEmpty()) {
            return false;
        }
        e().startActivity(intent);
        return true;
    }

    public void b(View view) {
        this.c_3 = view;
    }

    public void c(final View view) {
        // Clicks on this view go through a(View).
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                a(v);
            }
        });
    }

    // Visible share of the ad view.
    public float h() {
        // Uses a fresh Rect on each call. The result is 0 when c_3 is null or not visible.
        return a(c_3, new Rect());
    }


    public LorlevikNativeAdContent.Builder j() {
        // Each setter reads one value of d().a(). The adchoice URL is set from e() only when f()
        // is non-null.
        LorlevikNativeAdContent.Builder builder = new LorlevikNativeAdContent.Builder(
                d().a().h());
        builder.setDescription(d().a().c());
        builder.setIconURL(d().a().d());
        builder.setCallToActionLabel(d().a().b());
        builder.setAdvertiserName(d().a().a());
        builder.setProductName(d().a().g());
        if (d().a().f() != null) {
            builder.setAdchoiceURL(d().a().e());
        }
        return builder;
    }

    public final void l() {
        jp.lorlevik.fluctsdk.internal.i0.p tracker = this.d_3;
        // When the tracker already exists, it is passed the current c_3 and no new tracker is
        // built.
        if (tracker != null) {
            tracker.a(c_3);
            return;
        }
        this.d_3 = new jp.lorlevik.fluctsdk.internal.i0.p(c_3, d().b(),
                new jp.lorlevik.fluctsdk.internal.i0.p.a() {
                    @Override
                    public void a() {
                        // In the callback: posts the SDK impression event, sends the URLs from
                        // d().b().a() and then those from f().
                        o.this.a(o.this.a(jp.lorlevik.fluctsdk.internal.h0.f.a.LORLEVIK_IMPRESSION));
                        o.this.a(
                                o.this.d().b().a(),
                                "imp");
                        o.this.a(o.this.f(), "additional event on imp");
                    }
                });
    }

    public final void m() {
        jp.lorlevik.fluctsdk.internal.i0.p tracker = this.e_3;
        if (tracker != null) {
            tracker.a(c_3);
            return;
        }
        this.e_3 = new jp.lorlevik.fluctsdk.internal.i0.p(c_3,
                d().g(), new jp.lorlevik.fluctsdk.internal.i0.p.a() {
            @Override
            public void a() {
                // In the callback: posts the vendor impression event, then sends the URLs from
                // k().
                o.this.a(o.this.a(
                        jp.lorlevik.fluctsdk.internal.h0.f.a.VENDOR_IMPRESSION));
                o.this.a(o.this.k(), "imp");
            }
        });
    }

    // Starts both impression trackers.
    public void n() {
        l();
        m();
    }

    // Stops tracking and drops the cached icon.
    public void b() {
        // Stops both trackers first, then removes the icon bitmap, which is keyed by its URL, from
        // the shared cache.
        a();
        if (d().a().d() != null) {
            g().remove(d().a().d());
        }
    }

    public void a(List<String> urls, String tag) {
        // Sends the URLs in list order. An empty list sends nothing.
        for (String url : urls) {
            c().sendTrackingEvent(url);
            LorlevikInternalLog.d("NativeAdManager", "[%s] tracking event url: [%s]", tag, url);
        }
    }

    public void a(jp.lorlevik.fluctsdk.internal.h0.f event) {
        b_3.a(event);
    }

    public float a(View view, Rect rect) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return 0;
        }
        // False when no part of the view is on screen, which gives 0.
        if (!view.getGlobalVisibleRect(rect)) {
            return 0;
        }
        // Visible area over full area. For a 100x200 view with a 100x50 visible rect, 5000 / 20000
        // gives 0.25.
        return (float) rect.width() * rect.height() / ((float) view.getWidth() * view.getHeight());
    }

    // Stops both impression trackers.
    public void a() {
        jp.lorlevik.fluctsdk.internal.i0.p impressionTracker = this.d_3;
        if (impressionTracker != null) {
            impressionTracker.a();
        }
        jp.lorlevik.fluctsdk.internal.i0.p vendorImpressionTracker = this.e_3;
        if (vendorImpressionTracker != null) {
            vendorImpressionTracker.a();
        }
    }

    public void a(final String imageUrl, final ImageView imageView,
                  q.a type) {
        // A new loader is used for each image. The bitmap lands in g() under imageUrl, which is
        // where f reads it.
        jp.lorlevik.fluctsdk.internal.i0.j imageLoader = new jp.lorlevik.fluctsdk.internal.i0.j();
        imageLoader.a(imageUrl, g(), new f(imageUrl, imageView, type));
    }

    // Handles a click on the ad or on its adchoice view.
    public void a(View view) {
        String clickUrl;
        // Adchoice clicks open the URL from d().a().f() and post no CLICK event. All other clicks
        // open i() and post CLICK.
        if (view instanceof LorlevikNativeAdAdchoiceView) {
            clickUrl = d().a().f();
        } else {
            clickUrl = i();
            a(a(jp.lorlevik.fluctsdk.internal.h0.f.a.CLICK));
        }
        // A null URL, or one no activity can handle, posts CANNOT_OPEN_URL with the URL attached.
        // onClicked is called in every case.
        if (clickUrl == null || !a(clickUrl)) {
            a(a(jp.lorlevik.fluctsdk.internal.h0.f.a.CANNOT_OPEN_URL)
                    .setExtraInfo(clickUrl));
        }
        a_3.onClicked();
    }

    /**
     * Calls onLoggingImpression when a finished tracking request matches a URL in d().b().a().
     * Field a is set on a match, so later responses are ignored.
     */
    public class e implements AdEventTracker.OnFinishListener {
        public boolean a = false;

        @Override
        public void onFinish(jp.lorlevik.fluctsdk.internal.i0.m response, Exception e) {
            // Failed requests and missing responses are skipped.
            if (a || response == null || e != null) {
                return;
            }
            String requestUrl = response.b().d().toString();
            for (String url : o.this.d().b().a()) {
                if (!url.equals(requestUrl)) {
                    continue;
                }
                o.this.a_3.onLoggingImpression();
                a = true;
            }
        }
    }

    /**
     * a() is called after the main image is shown, and a(LorlevikErrorCode) is called after any
     * image fails to load.
     */
    public interface g {
        void a();

        void a(LorlevikErrorCode errorCode);

        void a(LorlevikNativeAdContent content);

        void onClicked();

        void onFailedToLoad(LorlevikAdError error);

        void onLoggingImpression();
    }

    /**
     * Image-load callback bound to one URL, one view and one image type.
     */
    public class f implements jp.lorlevik.fluctsdk.internal.i0.j.d {

        public final String a_3;
        public final ImageView b;
        public final q.a c;

        public f(String imageUrl, ImageView imageView, q.a imageType) {
            this.a_3 = imageUrl;
            this.b = imageView;
            this.c = imageType;
        }

        @Override
        public void a(LruCache<String, Bitmap> cache) {
            // Reads the bitmap back from the cache by URL, then makes the view clickable.
            b.setImageBitmap(cache.get(a_3));
            o.this.c(b);
            // Only the main image reports readiness to the listener.
            if (c == q.a.MAIN_IMAGE) {
                o.this.a_3.a();
            }
        }

        @Override
        public void onFailure(Exception e) {
            jp.lorlevik.fluctsdk.internal.h0.f.a eventType = null;
            // Maps the image type to its failure event. The ADCHOICE case uses the video player
            // icon event.
            switch (c) {
                case ICON:
                    eventType = jp.lorlevik.fluctsdk.internal.h0.f.a.ICON_IMAGE_LOAD_FAILED;
                    break;
                case MAIN_IMAGE:
                    eventType = jp.lorlevik.fluctsdk.internal.h0.f.a.STATIC_IMAGE_LOAD_FAILED;
                    break;
                case ADCHOICE:
                    eventType = jp.lorlevik.fluctsdk.internal.h0.f.a.VIDEO_PLAYER_ICON_DOWNLOAD_FAILED;
                    break;
                default:
                    break;
            }
            o.this.a(o.this.a(eventType)
                    .setErrorCode(LorlevikErrorCode.LOAD_FAILED)
                    .setStackTrace(Log.getStackTraceString(e)));
            // Every image failure, including icon and adchoice failures, reports LOAD_FAILED to
            // the listener.
            o.this.a_3.a(LorlevikErrorCode.LOAD_FAILED);
        }
    }
}
