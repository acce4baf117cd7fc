package com.evrivo.developmentkit;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaptapServiceTest {

    @Test
    public void scratch() throws Exception {
        HostRunner host = new HostRunner();
        host.start();
        host.call("STiDModule.startBlueInstance");
        byte[] content = {2, 7, 0x12, 0x34, 0, 0, 0x10, (byte) -90, 0, 1};
        TaptapService.getInstance().onUpdateDeviceFound(new BleDevice(host.app,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), -50, content, ArcBlue.getInstance()));
        for (String t : new String[]{"@tap single", "@tap", "@tap soft", "@tap fast", "@tap", "@tap"}) {
            host.context.output("CALL " + t);
            host.call(t);
        }
        for (String l : host.context.lines) System.out.println("LINE " + l);
    }
}
