/*
 * A Runnable whose fields are set by its owner before run. It computes a CMAC of the package name
 * under the first 16 device key bytes and hands the result to owner.onThirdPacket.
 */
package com.evrivo.developmentkit;

import android.content.Context;

/**
 * Fourth key derivation source: a MAC of the package name under the device key bytes. Reports to
 * its owner exactly once, under code 44.
 */
final class HelperTask implements Runnable {
    Context context;
    ResultSink owner;
    /**
     * Preset, so the finally block always has a 16-byte array to hand over.
     */
    byte[] output = new byte[16];

    @Override
    public void run() {
        try {
            byte[] deviceKey = ByteUtils.copyRange(DeviceHelper.getKeyBytes(context), 0, 16);
            output = AesCmac.computeMac(deviceKey, ByteUtils.toBytes(context.getPackageName()));
            ByteUtils.zeroize(deviceKey);
        } finally {
            // In finally, so the owner hears exactly once whether or not derivation threw. An
            // exception still propagates after the report.
            owner.onThirdPacket(44, output);
        }
    }
}
