package com.talvara.android;

import android.app.Activity;
import android.app.KeyguardManager;
import android.os.PowerManager;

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

    /**
     * A screen that keeps the display on and the keyguard off takes both again when it comes to the
     * front (bOn) and gives both back when it leaves it. Either lock may be null; the wake lock is
     * acquired only when not held and released only when held.
     */
    protected void TurnScreenLocksOnOff(PowerManager.WakeLock wakeLock, KeyguardManager.KeyguardLock keyguardLock, boolean bOn)
    {
        if (bOn)
        {
            if (wakeLock != null && !wakeLock.isHeld())
                wakeLock.acquire();
            if (keyguardLock != null)
                keyguardLock.disableKeyguard();
        }
        else
        {
            if (keyguardLock != null)
                keyguardLock.reenableKeyguard();
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
        }
    }
}
