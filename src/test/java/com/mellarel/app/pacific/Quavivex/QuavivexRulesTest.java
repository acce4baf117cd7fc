/*
 * Feeds scripted calls to the Quavivex module through the events helper of QuavivexModuleTest,
 * under Robolectric, and checks the status of the event each call yields, plus the data where the
 * input is well formed. The assertions read event i as the answer to the i-th script line, so
 * adding or removing a line shifts every index after it. GLOBAL is the configuration payload
 * shared with QuavivexModuleTest.
 */
package com.mellarel.app.pacific.Quavivex;

import static com.mellarel.app.pacific.Quavivex.QuavivexModuleTest.GLOBAL;
import static com.mellarel.app.pacific.Quavivex.QuavivexModuleTest.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuavivexRulesTest {

    /**
     * Each bad payload must come back as an event with an error status. The configuration parser
     * answers with 8, and the access point and payload calls answer with 2, so a change to either
     * job's error code shows up here.
     */
    @Test
    public void malformedInputAnswersWithTheJobsError() throws Exception {
        List<JSONObject> e = events("parseGlobalConfiguration [\"DQIWAABw\"]",
                // Android's decoder skips the characters outside Base64: nothing is left to parse
                "getAdvertisingPayload [\"%%%\"]",
                "getAccessPointWithManufacturerData [\"AAAM\", \"0\"]",
                "getAdvertisingPayload [\"AwlBUA==\"]");
        assertEquals(8, e.get(0).getInt("status"));
        assertEquals(2, e.get(1).getInt("status"));
        assertEquals(2, e.get(2).getInt("status"));
        assertEquals(2, e.get(3).getInt("status"));
    }

    @Test
    public void liveDataNeedsItsConfigurationForTheCurrentAccessPoint() throws Exception {
        // The same live-data frame is sent three times. With nothing loaded it gets 22, after
        // GLOBAL it gets 21, and after getAccessPointWithManufacturerData picks an access point it
        // gets 22 again. So the configuration loaded earlier does not count for the new access
        // point. Events 2 and 4, the answers to the setup calls, are not checked.
        String live = "[\"AAAAAAEyAJABAgAArEEAALBBAACAQAAAQEA=\"]";
        List<JSONObject> e = events("parseGlobalLiveData " + live,
                "parseLightLiveData [\"AAAAAAAAAAA=\"]",
                "parseGlobalConfiguration [\"" + GLOBAL + "\"]",
                "parseGlobalLiveData " + live,
                "getAccessPointWithManufacturerData [\"AAAMrAIUIw==\", \"0\"]",
                "parseGlobalLiveData " + live,
                "parseBlindLiveData [\"AAAAAAAAAAAAAAAAAAAAAA==\"]");
        assertEquals(22, e.get(0).getInt("status"));
        assertEquals(16, e.get(1).getInt("status"));
        assertEquals(21, e.get(3).getInt("status"));
        assertEquals(22, e.get(5).getInt("status"));
        assertEquals(20, e.get(6).getInt("status"));
    }

    @Test
    public void variableLengthValuesAndTagsAreWalkedRight() throws Exception {
        List<JSONObject> e = events(
                // the commissioning flag between revision and capabilities has no data
                "getAccessPointWithManufacturerData [\"AAAMBQcUIw==\", \"0\"]",
                // action index 200, zigzag-encoded over two bytes
                "parseActionConfiguration [\"iAEBCAkFkAMKA0ExACc=\"]");
        // support_action sits after the empty commissioning flag, so it reads true only if the
        // walk steps over a value of zero length.
        assertEquals(1, e.get(0).getInt("status"));
        assertEquals(5, e.get(0).getJSONObject("data").getInt("revision"));
        assertTrue(e.get(0).getJSONObject("data").getBoolean("support_action"));
        assertEquals(200, e.get(1).getJSONObject("data").getJSONArray("action_config").getJSONObject(0).getInt("actionIndex"));
    }
}
