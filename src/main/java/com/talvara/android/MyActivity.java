package com.talvara.android;

import android.app.Activity;

/**
 * Every screen pause starts the application's transition timer; the next resume stops it.
 */
public class MyActivity extends Activity
{
    @Override
    protected void onResume()
    {
        super.onResume();
        ((MyApplication) getApplication()).stopActivityTransitionTimer();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ((MyApplication) getApplication()).startActivityTransitionTimer();
    }
}
