/*
 * Checks the key behind stored cards and the encryption that uses it. SecureKeyProvider and
 * KeySeedCollector must derive a 16-byte key that is equal across instances. An interrupt before
 * derivation must make it throw IllegalStateException with the interrupt flag kept. Card data
 * written through ActiveCard must come back decrypted. setUp calls ArcBlue.getInstance first so
 * the settings are loaded before any key is asked for.
 */
package com.evrivo.developmentkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardKeyTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        ArcBlue.getInstance(ctx); // loads the settings
    }

    // All four key tasks and both seed sources report, so their latches open.
    @Test(timeout = 30000)
    public void derivedKeyIs16BytesAndTheSameForEveryInstance() {
        // Two separate providers must give equal bytes, so nothing tied to one instance goes into
        // the key.
        byte[] first = new SecureKeyProvider(ctx).getKey(false);
        byte[] second = new SecureKeyProvider(ctx).getKey(false);
        assertEquals(16, first.length);
        assertArrayEquals(first, second);
        assertFalse(Arrays.equals(new byte[16], first));
        assertEquals(16, new KeySeedCollector().deriveKey(ctx).length);
    }

    // An interrupted wait builds no key from sources that have not all reported, and keeps the interrupt.
    @Test(timeout = 30000)
    public void anInterruptedDerivationGivesNoKey() {
        // With the flag set before the call, derivation's first wait sees it at once.
        // Thread.interrupted then both confirms the flag was kept and clears it, so the second
        // case starts from a set flag again.
        Thread.currentThread().interrupt();
        assertThrows(IllegalStateException.class, () -> new KeySeedCollector().deriveKey(ctx));
        assertTrue(Thread.interrupted());
        Thread.currentThread().interrupt();
        assertThrows(IllegalStateException.class, () -> new SecureKeyProvider(ctx).getKey(false));
        assertTrue(Thread.interrupted());
    }

    @Test
    public void cardDataRoundTripsThroughTheStoreEncrypted() {
        ActiveCard store = ActiveCard.getInstance(ctx);
        // setEncodedData stores the value encoded, so selectPrimaryData(false) differs from the
        // plain text, while getPrimaryData on the read-back card gives "card-key".
        Vcard card = Vcard.createVcard(ctx, false);
        card.setEncodedData(0, "card-key");
        assertNotEquals("card-key", card.selectPrimaryData(false));
        assertTrue(store.addCard(card));
        // getCards must still find the card after closeDatabase(null).
        store.closeDatabase(null);

        // The card is picked out by id among any other stored cards.
        Vcard back = store.getCards().stream().filter(c -> c.getId().equals(card.getId())).findFirst().get();
        assertEquals(card.selectPrimaryData(false), back.selectPrimaryData(false));
        assertEquals("card-key", back.getPrimaryData());
        assertTrue(back.getData().endsWith(card.getId()));
    }
}
