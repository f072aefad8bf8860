package com.talvara.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Applies the font named by a view's XML attribute. Each asset font is loaded once and shared by
 * all views that name it.
 */
public class UiUtil
{
    private static final HashMap<String, Typeface> mTypefaces = new HashMap<String, Typeface>();

    /**
     * The attribute at index in styleable holds an asset path such as "fonts/ubuntu-m.ttf". An
     * absent or empty attribute, or a font that cannot be loaded, leaves the view's font as it is.
     */
    public static void setCustomFont(TextView view, Context ctx, AttributeSet attrs, int[] styleable, int index)
    {
        if (attrs == null)
            return;

        String fontName = null;
        TypedArray a = ctx.obtainStyledAttributes(attrs, styleable);
        try
        {
            fontName = a.getString(index);
        }
        finally
        {
            a.recycle();
        }

        if (fontName == null || fontName.length() == 0)
            return;

        Typeface tf = getTypeface(ctx, fontName);
        if (tf != null)
            view.setTypeface(tf);
    }

    private static Typeface getTypeface(Context ctx, String fontName)
    {
        synchronized (mTypefaces)
        {
            Typeface tf = mTypefaces.get(fontName);
            if (tf == null)
            {
                try
                {
                    tf = Typeface.createFromAsset(ctx.getAssets(), fontName);
                    mTypefaces.put(fontName, tf);
                }
                catch (Exception e)
                {
                    Main.MyLog('e', "dbg: font not loaded: " + fontName + " " + e.getLocalizedMessage());
                }
            }
            return tf;
        }
    }
}
