/*
 * Keeps one static partial wake lock that holds the CPU awake; acquireWakeLock creates and
 * acquires it, and releaseWakeLock releases it. Both do nothing without the WAKE_LOCK permission.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.PowerManager;

/**
 * WakeLock acquire/release helper.
 * Package-private static class.
 */
final class WakeLockHelper
{
    static void acquireWakeLock(Context ctx)
    {
        if (!DeviceHelper.hasWakeLockPermission(ctx)) {
            return;
        }
        
        // A new lock is made only when none is held, so repeated calls do not stack counts and one
        // release suffices.
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.stid:" + "MUALRfVtWy7avvhfWmQt");
            wakeLock.acquire();
        }
    }
    
    /**
     * Releases the wake lock.
     * @return true if successfully released
     */
    static boolean releaseWakeLock(Context ctx)
    {
        if (!DeviceHelper.hasWakeLockPermission(ctx)) {
            return false;
        }
        
        // A null lock, before any acquire, or releasing an unheld lock throws, and the catch turns
        // that into false.
        try
        {
            wakeLock.release();
            return !wakeLock.isHeld();
        } catch (Exception e)
        {
            return false;
        }
    }
    
    private static PowerManager.WakeLock wakeLock;
}
