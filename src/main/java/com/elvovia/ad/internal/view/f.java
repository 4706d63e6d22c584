/*
 * Shows a horizontal progress bar built from two images taken from the image cache. One image
 * fills the view, and the other lies over it and widens in proportion to the current position
 * within the total.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.internal.i0;
import com.elvovia.ad.internal.ad.custom_layout.l;
import com.elvovia.ad.internal.cache.c;

public class f extends FrameLayout implements i0 {
    public final ImageView a;
    public final ImageView b;

    public f(Context context, c imageCache, l layout) {
        super(context);
        a = imageCache.a(context, layout.b);
        b = imageCache.a(context, layout.a_3);
        if (a != null && b != null) {
            a.setScaleType(ImageView.ScaleType.FIT_XY);
            b.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(a, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The overlay starts at width 0; a(...) widens it as progress is reported.
            addView(b, new FrameLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void a(int currentPosition, int totalDuration) {
        // Without both images nothing was added, so there is no bar to update.
        if (a == null || b == null) {
            return;
        }
        ViewGroup.LayoutParams layoutParams = b.getLayoutParams();
        // For example, a 300 px wide view at 15000 of 60000 gives a 75 px bar.
        layoutParams.width = getWidth() * currentPosition / totalDuration;
        b.setLayoutParams(layoutParams);
    }
}
