/*
 * Drives STiDModule through a HostRunner that plays the app host. call sends either a module
 * method with its JSON arguments or a host action such as @grant, and context.lines records every
 * log and event line for the assertions. The tests check the permission request, the single
 * init-end event (status 0) and the card list that refreshList emits. They also check that calls
 * made before startBlueInstance wait for the scanner instead of failing.
 */
package com.mellarel.app.pacific;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.HostRunner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class STiDModuleTest {
    /**
     * JUnit builds a new test instance for each test method, so each test starts a fresh host, and
     * stop runs after each test even when an assertion has failed.
     */
    private final HostRunner host = new HostRunner();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void startInitGrantAndListTheDevicesOwnCards() throws Exception {
        host.start();
        host.call("STiDModule.startBlueInstance []");
        host.call("STiDModule.initSTiDBridge []");
        host.call("@grant");
        host.call("STiDModule.getPermissions []");
        host.call("STiDModule.refreshList []");
        host.call("STiDModule.refreshList []");

        List<String> lines = host.context.lines;
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("permission request ") && l.contains("ACCESS_COARSE_LOCATION")));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("granted ")));
        assertTrue(lines.contains("STiDEvents {\"status\":0}"));
        List<String> lists = lines.stream().filter(l -> l.startsWith("STiDEvents {\"data\"")).collect(Collectors.toList());
        assertEquals(2, lists.size());
        // The cards are stored once: every listing gives the same ids.
        assertEquals(lists.get(0), lists.get(1));
        // An event line is the prefix followed by the JSON, so the prefix is cut off before
        // parsing.
        JSONObject event = new JSONObject(lists.get(0).substring("STiDEvents ".length()));
        assertEquals(1, event.getInt("status"));
        JSONArray cards = event.getJSONObject("data").getJSONArray("cards");
        assertEquals(2, cards.length());
        // The device holds one plain CSN card and one CSN Plus card, in that order, each with its
        // own 8-character id.
        JSONObject csn = cards.getJSONObject(0), plus = cards.getJSONObject(1);
        assertTrue(csn.getBoolean("isCsn") && !csn.getBoolean("isCsnPlus"));
        assertTrue(plus.getBoolean("isCsnPlus") && !plus.getBoolean("isCsn"));
        assertTrue(csn.has("vCardName") && csn.has("pid"));
        assertEquals(8, csn.getString("id").length());
        assertNotEquals(csn.getString("id"), plus.getString("id"));
    }

    @Test
    public void beforeStartBlueInstanceInitAndStopScanWaitForTheScanner() throws Exception {
        // Here initSTiDBridge, getPermissions and stopScan all come before startBlueInstance. None
        // of them may log an error, and the init-end event must come exactly once, after the
        // TaptapService line, even though getPermissions is called again afterwards.
        host.start();
        host.call("STiDModule.initSTiDBridge []");
        host.call("@grant");
        host.call("STiDModule.getPermissions []");
        host.call("STiDModule.stopScan []");
        host.call("STiDModule.startBlueInstance []");
        host.call("STiDModule.getPermissions []");

        List<String> lines = host.context.lines;
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("error ")));
        // INIT_END only once the scanner exists
        assertEquals(1, lines.stream().filter("STiDEvents {\"status\":0}"::equals).count());
        assertTrue(lines.indexOf("STiDEvents {\"status\":0}") > lines.indexOf("service TaptapService"));
    }
}
