/*
 * Plays a card reader against the phone's NFC card emulation with HostRunner "@nfc" lines. A read
 * is a SELECT of the service's AID, then commands in a fixed order; each reply is hex or "no
 * answer" as the last recorded line. start stores a beacon id and one card of site 1234 with
 * encoded data, so a read has something to return. unpause restores ArcBlue's static active flag,
 * which a read clears for 5 s. The last test checks AesCmac against plain CBC.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.nfc.cardemulation.HostApduService;

import com.facebook.react.HostRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class NfcServiceTest {
    /**
     * SELECT with P2 00 and the service's AID; the same bytes with another P2 get no answer.
     */
    private static final String SELECT = "@nfc 00A4040010F051BC535469644D6F62696C652D4944";
    private HostRunner host;

    /** The SDK started, a beacon key as the update job stores it and a card of site 1234. */
    @Before
    public void start() throws Exception {
        BleJobTest.newProcess();
        host = new HostRunner();
        host.start();
        host.call("STiDModule.startBlueInstance []");
        // A SELECT is answered with the first seven bytes of this id, 00112233445566, then 9000.
        AppSettings.setBeaconId(host.app, "0011223344556677889900");
        Vcard card = new Vcard(true);
        card.setId("c1");
        card.setName("Lobby");
        card.setSiteCode("1234");
        card.setOptions("01");
        card.setData("0004CAFEBABE");
        // "card-key" is the key the reader's "@nfc key" step must match.
        card.setEncodedData(2, "card-key");
        ActiveCard.getInstance(host.app).addCard(card);
    }

    @After
    public void unpause() {
        ArcBlue.setActive(true); // statics outlive the test: a read pauses NFC and BLE for 5 s
        host.stop();
    }

    private String nfc(String line) throws Exception {
        host.call(line);
        List<String> lines = host.context.lines;
        return lines.get(lines.size() - 1);
    }

    @Test
    public void readerReadsTheCard() throws Exception {
        // A full read: SELECT, then 6C carrying 1234 (the card's site code) answers 0001. A0 gives
        // 16 bytes and 9000, and so does the key step. 6D returns the card data without its first
        // four hex digits, so 0004CAFEBABE gives CAFEBABE.
        assertEquals("nfc 001122334455669000", nfc(SELECT));
        assertEquals("nfc 0001", nfc("@nfc 6C123400"));
        assertTrue(nfc("@nfc A0123401").matches("nfc [0-9A-F]{32}9000"));
        assertTrue(nfc("@nfc key card-key").matches("nfc [0-9A-F]{32}9000"));
        assertEquals("nfc CAFEBABE9000", nfc("@nfc 6D00000000"));
        // "@nfc off" ends the tap; a completed read then vibrates for 1000 ms.
        host.call("@nfc off");
        assertTrue(host.context.lines.contains("vibrate [1000]"));
        // BLE and NFC leave the reader alone for 5 s after a read.
        assertEquals("nfc 000000000000006985", nfc(SELECT));
        // After 5000 ms of host time SELECT answers with the beacon id again.
        host.call("@wait 5000");
        assertEquals("nfc 001122334455669000", nfc(SELECT));
    }

    // A tap that ended by deselection (its key refused once, then its data read) leaves neither
    // success nor a refused key to the next tap, which loses its link before any data.
    @Test
    public void aTapEndedByDeselectionLeavesNothingToTheNext() throws Exception {
        nfc(SELECT);
        nfc("@nfc 6C123400");
        nfc("@nfc A0123401");
        // The refused key answers AE; the tap then retries the key step, succeeds and reads the
        // data.
        assertEquals("nfc AE", nfc("@nfc key other-key"));
        nfc("@nfc A0123401");
        nfc("@nfc key card-key");
        assertEquals("nfc CAFEBABE9000", nfc("@nfc 6D00000000"));
        // The host's private service is reached by reflection so the tap can be ended by
        // deselection, as Android does.
        Field service = HostRunner.class.getDeclaredField("nfcService");
        service.setAccessible(true);
        ((HostApduService) service.get(host)).onDeactivated(HostApduService.DEACTIVATION_DESELECTED);

        // The second tap stops after the key step and never reads data.
        nfc(SELECT);
        nfc("@nfc 6C123400");
        nfc("@nfc A0123401");
        nfc("@nfc key card-key");
        host.call("@nfc off");
        // The lines are searched from the start, so neither tap may have produced the success
        // vibration or the invalid-key toast.
        assertFalse(host.context.lines.contains("vibrate [1000]"));
        assertFalse(host.context.lines.contains("toast " + host.app.getString(R.string.toast_invalid_key)));
    }

    @Test
    public void onlyTheExactSelectAndWellFormedCommandsAreAnswered() throws Exception {
        // Android hands on a SELECT of the AID whatever its P2; the service wants P2 00.
        assertEquals("nfc no answer", nfc("@nfc 00A4040C10F051BC535469644D6F62696C652D4944"));
        assertEquals("nfc 001122334455669000", nfc(SELECT));
        // An instruction the service does not handle gets no answer, and a 6C command cut to three
        // bytes gets 7E.
        assertEquals("nfc no answer", nfc("@nfc 00B0000000"));
        assertEquals("nfc 7E", nfc("@nfc 6C1234"));
    }

    @Test
    public void aWrongKeyGetsNoDataAndTheInvalidKeyFeedback() throws Exception {
        nfc(SELECT);
        nfc("@nfc 6C123400");
        nfc("@nfc A0123401");
        // other-key does not match card-key. The key step answers AE, and the data read after it
        // gets no answer.
        assertEquals("nfc AE", nfc("@nfc key other-key"));
        assertEquals("nfc no answer", nfc("@nfc 6D00000000"));
        host.call("@nfc off");
        // The toast is looked for after the tap ends.
        assertTrue(host.context.lines.contains("toast " + host.app.getString(R.string.toast_invalid_key)));
    }

    @Test
    public void anUnsecuredPhoneOrAnUpdateGetsNotAllowed() throws Exception {
        // updateInProgress is static and set by hand. It is cleared before the next case, so only
        // the unsecured keyguard causes the second refusal.
        ArcBlue.updateInProgress = true;
        assertEquals("nfc 000000000000006985", nfc(SELECT));
        ArcBlue.updateInProgress = false;
        shadowOf(host.app.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        // The refusal and the not-secured toast are each looked for anywhere in the lines, not
        // only in the last one.
        host.call(SELECT);
        assertTrue(host.context.lines.contains("nfc 000000000000006985"));
        assertTrue(host.context.lines.contains("toast " + host.app.getString(R.string.toast_phone_not_secured)));
    }

    // The reader's and the phone's CMAC (RFC 4493) for a message of any length; a bad key fails.
    @Test
    public void cmacCoversEveryMessageLength() throws Exception {
        byte[] key = ByteUtils.hexToBytes("2B7E151628AED2A6ABF7158809CF4F3C");
        assertEquals("bb1d6929e95937287fa37d129b756746", ByteUtils.bytesToHex(AesCmac.computeMac(key, new byte[0]), false));
        // Over more than 32767 blocks: CBC up to the last block, whose MAC is that of the chain XOR the block.
        byte[] message = new byte[16 * 33000];
        // A message of 33000 blocks is 528000 bytes; the chain covers the first 527984.
        Arrays.fill(message, (byte) 7);
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        // A zero IV makes plain CBC the CMAC chain. Its last block XORed with the message's final
        // block is one block whose MAC must equal the whole message's MAC.
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        byte[] chain = cbc.doFinal(message, 0, message.length - 16);
        byte[] last = ByteUtils.xor(ByteUtils.copyRange(chain, chain.length - 16, 16), ByteUtils.copyRange(message, message.length - 16, 16));
        assertArrayEquals(AesCmac.computeMac(key, last), AesCmac.computeMac(key, message));
        // A 5-byte key is not an AES key length, so computeMac throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> AesCmac.computeMac(new byte[5], message));
    }
}
