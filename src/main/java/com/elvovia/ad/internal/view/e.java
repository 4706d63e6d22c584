/*
 * Draws a circular progress ring: a filled oval background, then two arcs inset 5 px from the
 * view's edges. a(current, total) stores the values and invalidates the view, and onDraw splits
 * the circle at the top into an elapsed arc and a remaining arc.
 */
package com.elvovia.ad.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.elvovia.ad.k;
import com.elvovia.ad.z;
import com.elvovia.ad.internal.i0;
import com.elvovia.ad.internal.ad.custom_layout.i;

public class e extends View implements i0 {
    public final Paint b;
    public final Paint a;
    public final Paint c;
    public RectF f;
    public int d = 1;
    public int e = 1;
    public final k g;

    public e(Context context, i colors, k reporter) {
        super(context);
        this.g = reporter;
        a = new Paint();
        a.setColor(z.a(colors.a_3));
        a.setStyle(Paint.Style.STROKE);
        b = new Paint();
        b.setColor(z.a(colors.c));
        b.setStyle(Paint.Style.STROKE);
        b.setStrokeWidth(5.f);
        c = new Paint();
        c.setColor(z.a(colors.b));
        // Width and height are 0 at construction, so onSizeChanged replaces this rectangle once
        // the real size is known.
        f = new RectF(5.f, 5.f, getWidth() - 5.f, getHeight() - 5.f);
    }

    @Override
    public void a(int currentPosition, int totalDuration) {
        this.d = currentPosition;
        this.e = totalDuration;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // bg
        canvas.drawOval(f, c);
        // progress
        canvas.drawArc(f, 270.f,  - (360 - d * 360 / e), false, a);
        // The math is integer: d 15000 and e 60000 give 90 degrees elapsed, drawn clockwise from
        // the top. The arc above sweeps -270 from 270, the same top point, and covers the rest
        // with the default-width stroke.
        canvas.drawArc(f, -90.f, d * 360 / e, false, b);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            f = new RectF(5.f, 5.f, w - 5.f, h - 5.f);
            invalidate();
        } catch (Throwable t) {
            g.a(t);
        }
    }
}
