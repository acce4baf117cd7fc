package com.evrivo.developmentkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.HostRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NfcServiceTest {
    private static final String SELECT = "@nfc 00A4040010F051BC535469644D6F62696C652D4944";
    private HostRunner host;

    /** The SDK started, a beacon key as the update job stores it and a card of site 1234. */
    @Before
    public void start() throws Exception {
        host = new HostRunner();
        host.start();
        host.call("STiDModule.startBlueInstance []");
        AppSettings.setDeviceName(host.app, "0011223344556677889900");
        Vcard card = new Vcard(true);
        card.setId("c1");
        card.setName("Lobby");
        card.setSiteCode("1234");
        card.setOptions("01");
        card.setData("0004CAFEBABE");
        card.setEncodedData(2, "card-key");
        ActiveCard.getInstance(host.app).addCard(card);
    }

    private String nfc(String line) throws Exception {
        host.call(line);
        List<String> lines = host.context.lines;
        return lines.get(lines.size() - 1);
    }

    @Test
    public void readerReadsTheCard() throws Exception {
        assertEquals("nfc 001122334455669000", nfc(SELECT));
        assertEquals("nfc 0001", nfc("@nfc 6C123400"));
        assertTrue(nfc("@nfc A0123401").matches("nfc [0-9A-F]{32}9000"));
        assertTrue(nfc("@nfc key card-key").matches("nfc [0-9A-F]{32}9000"));
        assertEquals("nfc CAFEBABE9000", nfc("@nfc 6D00000000"));
        host.call("@nfc off");
        assertTrue(host.context.lines.contains("vibrate 1000 ms"));
    }
}
