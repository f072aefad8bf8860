package com.talvara.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that applies a custom font from its XML attributes. The one-argument constructor sets
 * no custom font.
 */
public class FontableButton extends Button
{
    public FontableButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        UiUtil.setCustomFont(this, context, attrs, R.styleable.com_talvara_android_FontableButton, 0);
    }

    public FontableButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        UiUtil.setCustomFont(this, context, attrs, R.styleable.com_talvara_android_FontableButton, 0);
    }

    public FontableButton(Context context)
    {
        super(context);
    }
}
