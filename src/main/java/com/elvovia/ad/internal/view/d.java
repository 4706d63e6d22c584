/*
 * Lays a centered countdown number over a full-size circular progress view and sends each progress
 * update to both. a(current, total) shows the remaining whole seconds and passes the same values
 * on to the ring. The number's text size is a fraction of this view's height, and that fraction is
 * fixed once from maxDuration, so larger durations get smaller text.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elvovia.ad.k;
import com.elvovia.ad.z;
import com.elvovia.ad.internal.i0;
import com.elvovia.ad.internal.ad.custom_layout.i;

import java.util.Locale;

public class d extends FrameLayout implements i0 {
    public final e b;
    public final TextView a;
    public final k d;
    public final float c;

    public d(Context context, i colors, int maxDuration, k reporter) {
        super(context);
        this.d = reporter;
        b = new e(context, colors, reporter);
        addView(b, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        a = new TextView(context);
        final FrameLayout.LayoutParams countdownTextLayoutParam =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER);
        // getHeight() is still 0 inside the constructor, so this sets size 0 until onSizeChanged
        // applies the real height times c.
        a.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * 0.8f);
        a.setTextColor(z.a(colors.d));
        a.setSingleLine();
        addView(a, countdownTextLayoutParam);

        // We need to adjust the size of the countdown number (below) depending on the max duration.
        if (maxDuration >= 100000) {
            // For example, maxDuration 120000 gives 0.5, 45000 gives 0.65 and 9000 gives 0.8.
            c = 0.5f;
        } else if (maxDuration >= 10000) {
            c = 0.65f;
        } else {
            c = 0.8f;
        }
    }

    @Override
    public void a(int currentPosition, int totalDuration) {
        // Integer division truncates: total 60000 and current 14500 leave 45500, which shows as
        // 45.
        a.setText(
                String.format(
                        Locale.ENGLISH,
                        "%d",
                        (totalDuration - currentPosition) / 1000));
        b.a(currentPosition, totalDuration);
        invalidate();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            // A 100 px height with c at 0.65 gives 65 px text; any failure goes to the reporter
            // instead of being thrown.
            a.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * c);
        } catch (Throwable t) {
            d.a(t);
        }
    }
}
