package com.selvetix.ipcam.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies a typeface from the assets' fonts/ folder, e.g. "myriad_pro_regular.ttf". Loaded
 * typefaces are cached, since loading one from assets is slow.
 */
public class TypefaceSpan extends MetricAffectingSpan {
    private static final Map<String, Typeface> sTypefaceCache = new HashMap<>();

    private final Typeface mTypeface;

    public TypefaceSpan(Context context, String typefaceName) {
        synchronized (sTypefaceCache) {
            Typeface typeface = sTypefaceCache.get(typefaceName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                        "fonts/" + typefaceName);
                sTypefaceCache.put(typefaceName, typeface);
            }
            mTypeface = typeface;
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    private void apply(Paint paint) {
        paint.setTypeface(mTypeface);
        // Keeps subpixel rendering so the custom font measures and draws the same way.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
