/*
 * Starts the app under HostRunner and checks that its application and activity are the app's own
 * classes, that the first recorded line is MainActivity starting with launch_screen, and that the
 * module named NativeUtilsManager is a NativeUtilsModule.
 */
package com.mellarel.app.pacific;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithLaunchScreenAndRegistersModules() throws Exception {
        HostRunner host = new HostRunner();
        host.start();

        assertTrue(host.app instanceof MainApplication);
        assertTrue(host.activity instanceof MainActivity);
        assertEquals("started MainActivity launch_screen", host.context.lines.get(0));
        assertTrue(host.modules.get("NativeUtilsManager") instanceof NativeUtilsModule);
    }
}
