/*
 * Builds a single-line call-to-action label with white text on a black background and a white 2dp
 * border, and places it in a FrameLayout corner chosen by the ad's clickable alignment. The
 * constructor stores the offsets and then runs applyStyle. When the context is an Activity,
 * applyStyle caps the width through limitWidth before it builds the layout params. That order
 * matters because limitWidth can zero offsetY, which createLayoutParams then adds to the top or
 * bottom margin. Native ad types skip the alignment choice and always sit bottom-right with fixed
 * 5dp margins.
 */
package com.ads.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ads.util.AdUtils;
import com.ads.view.ClickableConfig.ClickableAlignment;

class CtaLabel extends TextView {
    private Context context;
    private AdConfig adData;
    private int marginDp;
    /**
     * Added to the bottom margin only for bottom alignments of non-native ads.
     */
    private int offsetBottom;
    private int labelHeight = 0;

    /**
     * Subtracted from the screen width when an enabled overlay sits in the opposite horizontal
     * corner.
     */
    private int offsetX;
    /**
     * May be set to 0 by limitWidth; otherwise it is added to the top margin for top alignments or
     * to the bottom margin for bottom ones.
     */
    private int offsetY;

    /**
     * Creates the call-to-action label.
     *
     * Args:
     *  context: Context used to create the view.
     *  adData: Advertisement data.
     *  marginDp: Margin size in dp for the CTA label
     *  offsetY: vertical offset of the label.
     */
    public CtaLabel(Context context, AdConfig adData, int marginDp, int offsetBottom, int offsetX, int offsetY) {
        super(context);
        this.context = context;
        this.adData = adData;
        this.marginDp = marginDp;
        this.offsetBottom = offsetBottom;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // Runs last because it reads every field set above.
        applyStyle();
    }

    /** Applies visual style to the view. */
    private void applyStyle() {
        setText(adData.getClickableConfig().getText());
        setTextColor(Color.WHITE);
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.BLACK);
        drawable.setStroke((int) AdUtils.dpToPx(context, 2), Color.WHITE);
        // setBackground exists only from API 16, so older versions fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }
        int[] screenDimension;
        // Without an Activity no screen size is read, so no max width is set and offsetY keeps its
        // value.
        if (context instanceof Activity) {
            screenDimension = AdUtils.getScreenSize((Activity) context);
            limitWidth(screenDimension[0]);
        }
        // Stays 0 until here: 30dp plus twice 5dp, e.g. at density 3 that is 90 + 15 * 2 = 120px.
        labelHeight = (int) AdUtils.dpToPx(context, 30) + (int) AdUtils.dpToPx(context, 5) * 2;
        setLayoutParams(createLayoutParams());
        int padding = (int) AdUtils.dpToPx(context, 10);
        setPadding(padding, padding, padding, padding);
    }

    /** Limits the maximum width for the CTA label. */
    public void limitWidth(int screenWidth) {
        // Only reward and interstitial ads get a width cap; other types leave offsetY unchanged.
        if (AdConfig.AdType.REWARD == adData.getAdType() || AdConfig.AdType.INTERSTITIAL == adData.getAdType()) {
            OverlayConfig overlay = adData.getOverlayConfig();
            ClickableAlignment clickableAlignment = adData.getClickableConfig().getAlignment();
            if (ClickableAlignment.RIGHT_BOTTOM == clickableAlignment) {
                // Example: a 1080px screen at density 3 with marginDp 8 gives 1080 - 30 - 24 =
                // 1026px.
                setMaxWidth(screenWidth - (int) AdUtils.dpToPx(context, 10) - (int) AdUtils.dpToPx(context, marginDp));
            }
            if (overlay != null && overlay.isEnabled()) {
                OverlayConfig.Alignment overlayAlignment = overlay.getAlignment();
                if ((ClickableAlignment.LEFT_TOP == clickableAlignment && OverlayConfig.Alignment.RIGHT_TOP == overlayAlignment)
                        || (ClickableAlignment.RIGHT_TOP == clickableAlignment && OverlayConfig.Alignment.LEFT_TOP == overlayAlignment)
                        || (ClickableAlignment.RIGHT_BOTTOM == clickableAlignment && OverlayConfig.Alignment.LEFT_BOTTOM == overlayAlignment)
                        || (ClickableAlignment.LEFT_BOTTOM == clickableAlignment && OverlayConfig.Alignment.RIGHT_BOTTOM == overlayAlignment)) {
                    // Runs after the right-bottom cap, so a right-bottom label facing a
                    // left-bottom overlay gets this cap instead.
                    setMaxWidth(screenWidth - offsetX - (int) AdUtils.dpToPx(context, 10));
                }
                // Compares positions within two different enums; offsetY is kept only when those
                // ordinals match.
                if (clickableAlignment.ordinal() != overlayAlignment.ordinal()) offsetY = 0;
            }
        }
    }

    /** Creates layout parameters for the view. */
    private FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams params;
        int margin = (int) AdUtils.dpToPx(context, 5);
        if (AdConfig.AdType.NATIVE_AD_FLEX != adData.getAdType() && AdConfig.AdType.NATIVE_AD != adData.getAdType()) {
            switch (adData.getClickableConfig().getAlignment()) {
                case LEFT_BOTTOM:
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, labelHeight, Gravity.BOTTOM);
                    // Fresh LayoutParams have zero margins, so the reused topMargin stays 0.
                    // Example at density 2: margin 10, offsetBottom 100 and offsetY 20 give a
                    // bottom margin of 130px.
                    params.setMargins(margin, params.topMargin, margin, offsetBottom + margin + offsetY);
                    break;
                case LEFT_TOP:
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, labelHeight, Gravity.LEFT);
                    params.setMargins(margin, offsetY + margin, margin, params.bottomMargin);
                    break;
                case RIGHT_TOP:
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, labelHeight, Gravity.RIGHT);
                    params.setMargins(margin, offsetY + margin, margin, params.bottomMargin);
                break;
                // RIGHT_BOTTOM and any other alignment land here, in the bottom-right corner.
                default:
                    params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, labelHeight, Gravity.BOTTOM | Gravity.RIGHT);
                    params.setMargins(margin, params.topMargin, margin, offsetBottom + margin + offsetY);
            }
        } else {
            // Native ads ignore the alignment and both offsets.
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, labelHeight, Gravity.BOTTOM | Gravity.RIGHT);
            params.setMargins(params.leftMargin, params.topMargin, margin, margin);
        }
        return params;
    }

    /** Returns height of the view. */
    public int getLabelHeight() {
        return labelHeight;
    }

    /**
     * After this, limitWidth would dereference the null adData, so call it only before clearing.
     */
    public void clearReferences() {
        adData = null;
        context = null;
    }
}
