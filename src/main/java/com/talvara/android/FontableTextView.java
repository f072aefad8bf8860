package com.talvara.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that applies a custom font from its XML attributes. The one-argument constructor sets
 * no custom font.
 */
public class FontableTextView extends TextView
{
    public FontableTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        UiUtil.setCustomFont(this, context, attrs, R.styleable.com_talvara_android_FontableTextView, 0);
    }

    public FontableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        UiUtil.setCustomFont(this, context, attrs, R.styleable.com_talvara_android_FontableTextView, 0);
    }

    public FontableTextView(Context context)
    {
        super(context);
    }
}
