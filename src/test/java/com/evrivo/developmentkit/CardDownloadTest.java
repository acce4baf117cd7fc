/*
 * Drives card downloads through the bridge the way the app does. Each test starts a fresh SDK in a
 * HostRunner and serves cards from a local CardServer. It then calls STiDModule.downloadVcard and
 * compares the last recorded line with the expected STiDEvents end event. start must make its
 * bridge calls in the app's order before any download, and stop closes the server before the host.
 * The ArcBlue card list is counted before and after each download to check what it added or left
 * alone.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.HostRunner;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CardDownloadTest {
    /**
     * UUID of a card served from stubs/cards.json that downloads with the success code.
     */
    private static final String CARD_1 = "6f1c2a3e-0b7d-4e52-9a41-3c8d5e7f9012";
    private HostRunner host;
    private CardServer server;

    /** The SDK started as the app starts it, and the card server with the example cards. */
    @Before
    public void start() throws Exception {
        // newProcess runs before the HostRunner is made, so each test starts as a new process
        // would.
        BleJobTest.newProcess();
        host = new HostRunner();
        host.start();
        // Same order as the app's start. "@grant" is a host directive, not a module call, and it
        // comes before getPermissions so the permission is already granted when it is asked for.
        for (String line : new String[]{"STiDModule.startBlueInstance []", "STiDModule.initSTiDBridge []",
                "@grant", "STiDModule.getPermissions []"}) {
            host.call(line);
        }
        // The server gets port 0, and every URL is built from getPort, so no test depends on a
        // fixed port.
        server = new CardServer(0, "stubs/cards.json");
    }

    @After
    public void stop() {
        server.stop();
        host.stop();
    }

    /**
     * Returns the last recorded line after the call, which is the download's end event. Its start
     * event was recorded earlier.
     */
    private String download(String uuid, String url) throws Exception {
        host.call("STiDModule.downloadVcard [\"" + uuid + "\", \"" + url + "\"]");
        List<String> lines = host.context.lines;
        return lines.get(lines.size() - 1);
    }

    /**
     * Builds the status 3 end line. For example, end(-1, "STID_DL_SUCCESS") gives
     * {"data":{"statusCode":-1,"statusMessage":"STID_DL_SUCCESS"},"status":3} after the
     * "STiDEvents " prefix.
     */
    private static String end(int code, String message) {
        return "STiDEvents {\"data\":{\"statusCode\":" + code + ",\"statusMessage\":\"" + message + "\"},\"status\":3}";
    }

    @Test
    public void downloadedCardIsListedBesideTheDevicesOwn() throws Exception {
        // before is the index the download's first line will take, so lines.get(before) is its
        // status 2 start event.
        int before = host.context.lines.size();
        // stored counts the cards the device already holds; the downloaded card must land at that
        // index, after them.
        int stored = ArcBlue.getInstance().getVcardList().size();
        assertEquals(end(-1, "STID_DL_SUCCESS"), download(CARD_1, "http://127.0.0.1:" + server.getPort()));
        assertEquals("STiDEvents {\"status\":2}", host.context.lines.get(before));

        // refreshList reports the cards as JSON after the "STiDEvents " prefix, which is cut off
        // before parsing.
        host.call("STiDModule.refreshList []");
        List<String> lines = host.context.lines;
        JSONArray cards = new JSONObject(lines.get(lines.size() - 1).substring("STiDEvents ".length()))
                .getJSONObject("data").getJSONArray("cards");
        assertEquals(stored + 1, cards.length());
        // The listed entry carries its own id, while the stored Vcard keeps the UUID it was
        // fetched by, the online type and the served data.
        assertEquals("4A3C1E07", cards.getJSONObject(stored).getString("id"));
        Vcard card = ArcBlue.getInstance().getVcardList().get(stored);
        assertEquals(CARD_1, card.getUUID());
        assertEquals(Vcard.TYPE_ONLINE, card.getType());
        assertEquals("000412345678", card.getData());
    }

    // A listener that leaves from its callback: the listeners after it are still told.
    @Test
    public void aListenerMayLeaveWhileTheDownloadIsReported() throws Exception {
        final ArcBlue arcBlue = ArcBlue.getInstance();
        final List<Integer> ends = new ArrayList<>();
        // Two listeners in order. The first removes itself inside onVcardDownloadEnd and the
        // second records the code, so removing one during the report must not skip the other.
        for (final boolean leaves : new boolean[]{true, false}) {
            arcBlue.setOnVcardDownloadedListener(new OnVcardOnlineEvent() {
                public void onVcardDownloadStart() { }
                public void onVcardDownloadEnd(int statusCode) {
                    if (leaves) {
                        arcBlue.removeOnVcardDownloadedListener(this);
                    } else {
                        ends.add(statusCode);
                    }
                }
                public void onUUIDReceived(int statusCode, String cardName, String uuid) { }
                public void onVcardsRevoked() { }
            });
        }
        download(CARD_1, "http://127.0.0.1:" + server.getPort());
        // A single -1 shows the second listener was told exactly once, with the success code.
        assertEquals(List.of(-1), ends);
    }

    @Test
    public void failedDownloadsEndWithTheirCodeAndStoreNothing() throws Exception {
        int stored = ArcBlue.getInstance().getVcardList().size();
        // An unknown UUID ends with code 1.
        assertEquals(end(1, "STID_DL_BAD_UUID"), download("no-such-uuid", "http://127.0.0.1:" + server.getPort()));

        // A second server on a free port answers every path with an HTML body, which cannot be
        // parsed as JSON, so the download ends with code 4.
        HttpServer html = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        html.createContext("/", exchange -> {
            // 6 is the byte length of "<html>". The headers must be sent before the body is
            // written.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        html.start();
        assertEquals(end(4, "STID_DL_BAD_JSON"), download(CARD_1, "http://127.0.0.1:" + html.getAddress().getPort()));
        html.stop(0);

        // Binding port 0 and closing the socket at once leaves a port where nothing listens, so
        // the connection fails and ends with code 11.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        assertEquals(end(11, "STID_DL_SERVER_SIDE_ERROR"), download(CARD_1, "http://127.0.0.1:" + closed));
        // None of the three failures stored a card.
        assertEquals(stored, ArcBlue.getInstance().getVcardList().size());
    }
}
