/*
 * Calls QuavivexModule in a started HostRunner and reads back the QuavivexEvents it sends, one per
 * call, as JSON with a status and data. Getters return UUIDs, parse calls turn Base64 records into
 * configuration and live data fields, and create calls build command payloads. The last test
 * parses access point manufacturer data and an advertising record. The live data parses run after
 * the four configuration parses in the same host, and their group lists are read from that state.
 */
package com.mellarel.app.pacific.Quavivex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.HostRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuavivexModuleTest {

    /**
     * Base64 configuration records shared by the parse tests, each passed as the single string
     * argument of its parse call.
     */
    static final String GLOBAL = "DQIWAABwQR4AAPBBJgAAAD9FBk9fbw==";
    static final String LIGHT = "eAEICwUACgNMMQAVAh8n";
    static final String ACTION = "iAEBCAgFAgoDQTEAJw==";
    static final String BLIND = "gAEBCAsFAAoDQjEAFQIfJw==";

    /** Starts the app, makes each call on QuavivexModule and gives back the QuavivexEvents sent. */
    static List<JSONObject> events(String... calls) throws Exception {
        // Each events() call starts its own host, so no state passes between calls to it.
        HostRunner host = new HostRunner();
        host.start();
        for (String call : calls) {
            host.call("QuavivexModule." + call);
        }
        List<JSONObject> events = new ArrayList<>();
        for (String line : host.context.lines) {
            // Only lines with the QuavivexEvents prefix are kept, and the prefix with its space is
            // cut off before parsing.
            if (line.startsWith("QuavivexEvents ")) {
                events.add(new JSONObject(line.substring("QuavivexEvents ".length())));
            }
        }
        // Exactly one event per call is required, so a call that sent none or two fails here,
        // before any field is read.
        assertEquals(calls.length, events.size());
        return events;
    }

    @Test
    public void gettersAnswerWithTheUuids() throws Exception {
        // The second and third calls differ only in the UUID passed: the known one gets its own
        // config UUID back, and "other" gets a different one.
        List<JSONObject> e = events("getDevicesUUID []",
                "getServiceAndCharacteristicsUuids [\"00000000-0000-0001-0100-00137e5a8eef\"]",
                "getServiceAndCharacteristicsUuids [\"other\"]");
        assertEquals(0, e.get(0).getInt("status"));
        assertEquals("00000000-0000-0001-0100-00137e5a8eef", e.get(0).getJSONObject("data").getJSONArray("uuids").get(0));
        assertEquals(3, e.get(1).getInt("status"));
        assertEquals("00000000-0000-0001-0100-00137e5a8eef", e.get(1).getJSONObject("data").getString("s_config_uuid"));
        assertEquals("00010000-0000-0000-0000-00137e5a8eef", e.get(2).getJSONObject("data").getString("s_config_uuid"));
    }

    @Test
    public void configurationsAreParsed() throws Exception {
        List<JSONObject> e = events("parseGlobalConfiguration [\"" + GLOBAL + "\"]",
                "parseLightConfiguration [\"" + LIGHT + "\"]",
                "parseActionConfiguration [\"" + ACTION + "\"]",
                "parseBlindConfiguration [\"" + BLIND + "\"]");
        JSONObject global = e.get(0).getJSONObject("data");
        // The setpoints 15.0, 30.0 and 0.5 are exact in binary floating point, so they are
        // compared with a delta of 0.
        assertEquals(7, e.get(0).getInt("status"));
        assertEquals(1, global.getInt("temperatureUnit"));
        assertEquals(15.0, global.getDouble("temperatureMinimumSetpoint"), 0);
        assertEquals(30.0, global.getDouble("temperatureMaximumSetpoint"), 0);
        assertEquals(0.5, global.getDouble("temperatureSetpointStep"), 0);
        assertEquals(3, global.getInt("fanStepCount"));
        assertTrue(global.getBoolean("hasHumidity"));
        assertEquals(13, e.get(1).getInt("status"));
        JSONObject light = e.get(1).getJSONObject("data").getJSONArray("light_config").getJSONObject(0);
        assertEquals("L1", light.getString("groupName"));
        assertTrue(light.getBoolean("isDimmable") && light.getBoolean("isAutoSupported"));
        assertEquals(5, e.get(2).getInt("status"));
        JSONObject action = e.get(2).getJSONObject("data").getJSONArray("action_config").getJSONObject(0);
        assertEquals("A1", action.getString("actionName"));
        assertEquals(1, action.getInt("actionIndex"));
        assertEquals(11, e.get(3).getInt("status"));
        JSONObject blind = e.get(3).getJSONObject("data").getJSONArray("blind_config").getJSONObject(0);
        assertEquals(1, blind.getInt("blindConfiguration"));
        assertTrue(blind.getBoolean("isEnabled"));
    }

    @Test
    public void liveDataIsReadAgainstItsConfiguration() throws Exception {
        List<JSONObject> e = events("parseGlobalConfiguration [\"" + GLOBAL + "\"]",
                "parseLightConfiguration [\"" + LIGHT + "\"]",
                "parseActionConfiguration [\"" + ACTION + "\"]",
                "parseBlindConfiguration [\"" + BLIND + "\"]",
                "parseLightLiveData [\"AADAfwAAlkIAACBCAAAYQgCA/wA=\"]",
                "parseActionLiveData [\"AAU=\"]",
                "parseBlindLiveData [\"AAAgQQAAMEEAAKBBAACoQQAA8EEAAPhBAAAgQgAAJEI=\"]",
                "parseGlobalLiveData [\"AAAAAAEyAJABAgAArEEAALBBAACAQAAAQEA=\"]");
        // Events 4 to 7 are the live data; the first four are the configurations parsed before
        // them.
        JSONObject light = e.get(4).getJSONObject("data");
        assertEquals(15, e.get(4).getInt("status"));
        assertEquals(2, light.getInt("globalLightAutoMode"));
        assertEquals(75, light.getInt("globalLightIntensity"));
        JSONObject group = light.getJSONArray("light_group_live_config").getJSONObject(0);
        assertEquals(40, group.getInt("intensity"));
        assertEquals(16744448, group.getLong("color"));
        assertEquals(17, e.get(5).getInt("status"));
        assertTrue(e.get(5).getJSONObject("data").getJSONArray("action_live_config").getJSONObject(0).getBoolean("isActive"));
        assertEquals(19, e.get(6).getInt("status"));
        assertEquals(10, e.get(6).getJSONObject("data").getInt("globalBlindLevel"));
        assertEquals(30, e.get(6).getJSONObject("data").getJSONArray("blind_group_live_config").getJSONObject(0).getInt("level"));
        JSONObject global = e.get(7).getJSONObject("data");
        assertEquals(21, e.get(7).getInt("status"));
        // 21.5 is exact in binary floating point, so a delta of 0 holds here too.
        assertEquals(21.5, global.getDouble("ambientTemperature"), 0);
        assertEquals(50, global.getInt("humidity"));
        assertEquals(400, global.getInt("co2"));
        assertEquals(2, global.getInt("fanSpeed"));
    }

    @Test
    public void payloadsAreBuilt() throws Exception {
        List<JSONObject> e = events("createSetGlobalLightIntensityPayload [\"50\"]",
                "createSetTemperatureSetpointPayload [\"21.5\"]",
                "createSetGroupLightIntensityToAutoPayload [\"1\"]",
                "createSetActionStatePayload [true, 2]");
        assertEquals(30, e.get(0).getInt("status"));
        // The Base64 payloads end with a newline, which the comparison must include.
        assertEquals("AQIAAAAASEI=\n", e.get(0).getJSONObject("data").getString("payload"));
        assertEquals(46, e.get(1).getInt("status"));
        assertEquals("AAIOAAAArEE=\n", e.get(1).getJSONObject("data").getString("payload"));
        // its own event: group light to auto (not the global blind level one)
        assertEquals(132, e.get(2).getInt("status"));
        assertEquals("AQIUAAAAwH8=\n", e.get(2).getJSONObject("data").getString("payload"));
        assertEquals(9, e.get(3).getInt("status"));
        // The action state payload comes back as a JSON array of eight digit strings, not Base64.
        assertEquals("[\"3\",\"2\",\"2\",\"0\",\"1\",\"0\",\"0\",\"0\"]", e.get(3).getJSONObject("data").getJSONArray("payload").toString());
    }

    @Test
    public void accessPointAndAdvertisingAreParsed() throws Exception {
        // The position goes in as the string "4" and comes back as the int 4.
        List<JSONObject> e = events("getAccessPointWithManufacturerData [\"AAAMrAIUIw==\", \"4\"]",
                // name, service UUID, manufacturer data, then the zero padding of a scan record
                "getAdvertisingPayload [\"AwlBUBEH745afhMAAAAAAAAAAAABAAf/AAAMBRQjAAAA\"]");
        JSONObject ap = e.get(0).getJSONObject("data");
        assertEquals(1, e.get(0).getInt("status"));
        assertEquals(300, ap.getInt("revision"));
        assertEquals(4, ap.getInt("position"));
        assertTrue(ap.getBoolean("support_temperature") && ap.getBoolean("support_light") && ap.getBoolean("support_action"));
        assertEquals(1, e.get(1).getInt("status"));
        // The name is still found with zero padding after the record's fields.
        assertEquals("AP", e.get(1).getJSONObject("data").getString("accessPoint"));
    }
}
