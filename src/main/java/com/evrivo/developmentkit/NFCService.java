/*
 * Emulates a contactless card over NFC. A reader sends a SELECT for a fixed application id. A 0x6C
 * command loads the active card's credentials for a site code and returns their count. An 0xA0
 * command picks one card and arms a key check, and the next APDU is verified as that key. 0x6D
 * commands then return the chosen card's data through CommandProcessor. Instance flags carry
 * progress across the APDUs of one tap; onDeactivated reads them to give feedback, forward the
 * card over ArcBlue and log, then clears them.
 */
package com.evrivo.developmentkit;

import android.nfc.cardemulation.HostApduService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public final class NFCService extends HostApduService
{
    /**
     * Static, so the "phone not secured" toast throttle of one toast per 2000 ms holds across
     * service instances.
     */
    private static long lastToastTime = 0L;

    private boolean dataSelected = false;
    private boolean responseSent = false;
    private boolean invalidKeyPending = false;
    /**
     * Set when the 0xA0 index byte equals the card count, meaning the last card in the list was
     * chosen; only then does a failed key set invalidKeyPending.
     */
    private boolean lastIndexValid = false;
    /**
     * Set by an 0xA0 command so that the very next APDU, whatever its bytes, is checked as a key.
     */
    private boolean awaitingVerify = false;

    /**
     * Zero-based position in cards; selectCard stores the one-based index minus one.
     */
    private int selectedIndex = 0;

    private List<Vcard> cards;

    private ArcBlue bleController;

    private CommandProcessor processor;

    private Handler handler = new Handler();

    /**
     * Re-enables ArcBlue five seconds after onDeactivated disabled it.
     */
    private Runnable resetRunnable = new Runnable() {
        public void run() {
            ArcBlue.setActive(true);
        }
    };

    private ElapsedTimer timer;

    static {
        new X500Principal("CN=Android Debug,O=Android,C=US");
    }

    private ActiveCard activeCard;

    /**
     * Static code of the last command type: 1 SELECT, 2 count (0x6C), 3 card select (0xA0), 4 key
     * check; onDeactivated needs 4 before giving invalid-key feedback.
     */
    private static int lastCommand = 0;

    private void removeVisitors(List<Vcard> cardList) {
        // Iterate backwards so removals do not disturb the remaining indices
        for (int i = cardList.size() - 1; i >= 0; i--) {
            if (cardList.get(i).isVisitor())
                cardList.remove(i);
        }
    }

    /**
     * True if the build is tagged test-keys, a known su path exists, or running which su prints a
     * line.
     */
    private static boolean isCompromised() {
        return isTestBuild() || hasSuBinary() || isRooted();
    }

    /**
     * The header must be 00 A4 04 00 10, a SELECT by name with a 16-byte data field, and the field
     * must equal the fixed id. lastCommand becomes 1 once the first two bytes are 00 A4, even if
     * the rest then fails to match.
     */
    private boolean isSelectCommand(byte[] command) {
        if (command.length < 2) return false;
        if (command[0] != 0x00 || command[1] != (byte)0xA4) return false;
        lastCommand = 1;
        String header = ByteUtils.bytesToHex(ByteUtils.copyRange(command, 0, 5), false);
        if (!header.equalsIgnoreCase("00A4040010")) return false;
        String aid = ByteUtils.bytesToHex(ByteUtils.copyRange(command, 5, 16), false);
        return aid.equalsIgnoreCase("F051BC535469644D6F62696C652D4944");
    }

    /**
     * Returns 0x51 when visitor cards are to be dropped entirely and 0 when only inactive ones go.
     * A nonzero result comes from tap being enabled, or from no check being due while more than
     * 3600000 ms has passed between the first 23 characters of the device name plus "+0000" and
     * now.
     */
    private int securityStatus() {
        if (AppSettings.isTapEnabled(this)) return 0x51;
        if (!ByteUtils.isCheckDue(this, 380)) {
            String now = ByteUtils.currentTimestamp();
            String since = AppSettings.getDeviceName(this).substring(0, 23) + "+0000";
            if (ByteUtils.elapsedBetween(since, now) > 3600000L) return 0x51;
        }
        return 0;
    }

    private void scheduleReset() {
        handler.postDelayed(resetRunnable, 5000L);
    }

    /**
     * A visitor card stays unless its state is 0.
     */
    private void removeInactiveVisitors(List<Vcard> cardList) {
        // Iterate backwards so removals do not disturb the remaining indices
        for (int i = cardList.size() - 1; i >= 0; i--) {
            Vcard card = cardList.get(i);
            if (card.isVisitor() && card.getState() == 0)
                cardList.remove(i);
        }
    }

    /**
     * Supplies 0x6D data when the default site was selected: the first CSN or CSN-plus card, or an
     * empty string when there is none or the list is null or empty.
     */
    private String firstCardData() {
        List<Vcard> list = activeCard.getCards();
        if (list != null && list.size() > 0) {
            for (Vcard card : list) {
                if (card.isCSN() || card.isCSNplus())
                    return card.getDataBytesOnly();
            }
        }
        return "";
    }

    /**
     * Runs on every 0xA0 card selection, after the card data is stored; on a compromised device it
     * reports 0x38, shuts TaptapService down and ends its own process.
     */
    private void killIfCompromised() {
        if (isCompromised()) {
            ErrorReporter.report(this, 0x38);
            TaptapService.shutdown();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onCreate() {
        processor = new CommandProcessor(this);
        if (bleController == null)
            bleController = ArcBlue.getInstance(this);
        timer = new ElapsedTimer();
        timer.start();
    }

    @Override
    public void onDeactivated(int reason) {
        timer.reset();
        // Link loss after a 0x6D response went out counts as a completed read: beep, forward the
        // selected card over BLE, pause ArcBlue for five seconds and log.
        if (reason == DEACTIVATION_LINK_LOSS && responseSent) {
            handleStatusCode(0);
            CommandRouter.sendVcard(cards.get(selectedIndex), this);
            ArcBlue.setActive(false);
            scheduleReset();
            AuditLogger.logEvent(this, cards.get(selectedIndex).getNameASCII(), -99, 0);
        } else if (reason == DEACTIVATION_LINK_LOSS && invalidKeyPending && lastCommand == 4) {
            handleStatusCode(174);
            ArcBlue.setActive(false);
            scheduleReset();
        }
        // Cleared on every deactivation so they never carry into the next tap.
        lastIndexValid = false;
        responseSent = false;
        invalidKeyPending = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        processor.shutdown();
    }

    @Override
    public byte[] processCommandApdu(byte[] command, Bundle extras) {
        boolean secured = ByteUtils.isSecured(this);

        // Any of these refuses the APDU; only the unsecured case also shows a toast.
        if (!secured || bleController.hasPending() || bleController.isBusy()
                || !ArcBlue.isAvailable() || !bleController.cardSet.ready.isIdle()
                || !AppSettings.isNfcEnabled(this)) {
            if (!secured && System.currentTimeMillis() >= (lastToastTime + 2000L)) {
                lastToastTime = System.currentTimeMillis();
                Toast.makeText(this, getResources().getString(R.string.toast_phone_not_secured), Toast.LENGTH_SHORT).show();
            }
            // Sent even when the toast is throttled.
            return buildNotAllowedResponse();
        }

        try {
            if (isSelectCommand(command)) {
                return buildKeyResponse();
            }

            // Checked before the command byte, so the APDU after an 0xA0 is always consumed as the
            // key. The flag is cleared first, allowing one attempt per selection.
            if (awaitingVerify) {
                lastCommand = 4;
                awaitingVerify = false;
                if (processor.isValidKey(command)) {
                    processor.startSession();
                    return processor.buildAuthResponse();
                }
                if (lastIndexValid) {
                    invalidKeyPending = true;
                }
                // 0xAE is 174, the same code onDeactivated passes to handleStatusCode for
                // invalid-key feedback.
                return new byte[]{(byte)0xAE};
            }

            // Layout: bytes 1–2 site code, byte 3 one-based card index. Example: A0 12 34 02 picks
            // the second card with site code 0x1234.
            if (command[0] == (byte)0xA0) {
                lastCommand = 3;
                if (command.length != 4) return new byte[]{0x7E};
                if (command[3] == cards.size()) lastIndexValid = true;
                awaitingVerify = true;
                String siteCode = ByteUtils.bytesToHex(ByteUtils.copyRange(command, 1, 2), false).toUpperCase();
                // For the default site, cards is replaced by that site's list and the first card
                // is always used, ignoring the index byte.
                if (siteCode.equals(Vcard.defaultSiteCode)) {
                    dataSelected = true;
                    cards = activeCard.getCardsForSite(Vcard.defaultSiteCode);
                    selectCard((byte) 0x1, ((command[1] & 0xFF) << 8) | (command[2] & 0xFF));
                } else {
                    dataSelected = false;
                    if (cards.size() < 0x1) return new byte[]{0x0C};
                    selectCard(command[3], ((command[1] & 0xFF) << 8) | (command[2] & 0xFF));
                }
                killIfCompromised();
                processor.advanceSession();
                return processor.buildSelectResponse();
            }

            // Bytes 1–2 are the site code. This loads activeCard and cards, which the 0xA0 and
            // 0x6D branches read, so it must come first in a tap.
            if (command[0] == 0x6C) {
                lastCommand = 2;
                if (command.length != 4) return new byte[]{0x7E};
                if (command[3] == 0x1 && ByteUtils.isBlocked(this)) return new byte[]{0x6C};
                activeCard = bleController.getActiveCard();
                String siteHex = ByteUtils.bytesToHex(ByteUtils.copyRange(command, 1, 2), false);
                cards = activeCard.getCardsForSite(siteHex);
                if (hasVisitor(cards)) {
                    // Filtering happens before counting, so 0xA0 indexes refer to the filtered
                    // list.
                    if (securityStatus() != 0) removeVisitors(cards);
                    else removeInactiveVisitors(cards);
                }
                return buildCountResponse();
            }

            // With the default site, CSN data is tried first; a 0x7E reply falls back to the
            // selected card's data, and a second 0x7E falls through to null.
            if (command[0] == 0x6D) {
                if (command.length != 5) return new byte[]{0x7E};
                if (dataSelected) {
                    byte[] response = processor.handleData(command, firstCardData());
                    if (!Arrays.equals(response, new byte[]{0x7E})) {
                        responseSent = true;
                        return response;
                    }
                }
                byte[] response = processor.handleData(command, cards.get(selectedIndex).getDataBytesOnly());
                if (!Arrays.equals(response, new byte[]{0x7E})) {
                    responseSent = true;
                    return response;
                }
            }
        } catch (Exception e) {
            // Any exception, such as an out-of-range index from selectCard, is printed and null is
            // returned.
            e.printStackTrace();
        }
        return null;
    }

    // First 7 bytes of the beacon id followed by status word 9000
    private byte[] buildKeyResponse() {
        byte[] result = new byte[9];
        // The beacon id hex must decode to at least 7 bytes.
        System.arraycopy(ByteUtils.hexToBytes(AppSettings.getBeaconId(this)), 0, result, 0, 7);
        result[7] = (byte)0x90;
        result[8] = 0x0;
        return result;
    }

    private byte[] buildCountResponse() {
        byte[] result = new byte[2];
        result[0] = 0x0;
        // The count is cast to a byte and wraps, so 256 cards would report 0x00.
        result[1] = (byte) cards.size();
        return result;
    }

    /**
     * Any output line from which su means rooted; a failure to run it or any Throwable gives
     * false. The process is destroyed and the reader closed on every path.
     */
    private static boolean isRooted() {
        java.io.BufferedReader reader = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            reader = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream()));
            if (reader.readLine() == null) {
                if (process != null) process.destroy();
                try { reader.close(); } catch (java.io.IOException e) {}
                return false;
            }
            if (process != null) process.destroy();
            try { reader.close(); } catch (java.io.IOException e) {}
            return true;
        } catch (Throwable t) {
            if (process != null) process.destroy();
            if (reader != null) {
                try { reader.close(); } catch (java.io.IOException e) {}
            }
            return false;
        }
    }

    private static boolean hasSuBinary() {
        String[] paths = {
                "/system/app/Superuser.apk",
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su"
        };
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private boolean hasVisitor(List<Vcard> cardList) {
        for (Vcard card : cardList) {
            if (card.isVisitor()) return true;
        }
        return false;
    }

    /**
     * Index is one-based; a byte above 127 is negative and is rejected. Example: index 3 with two
     * cards gives position 2, which is not below 2, so it throws. The card's primary data is
     * stored with the site code for later 0x6D reads.
     */
    private void selectCard(byte index, int siteCode) {
        int position = index - 1;
        if (cards == null || position < 0 || position >= cards.size())
            throw new IndexOutOfBoundsException("Card index " + index);
        selectedIndex = position;
        byte[] data = cards.get(selectedIndex).selectPrimaryData(true).getBytes();
        processor.storeData(siteCode, data);
    }

    /**
     * 0 means success with a brief beep and long vibration; 174 (0xAE) means invalid key with a
     * medium beep, a pattern and a toast; other codes do nothing.
     */
    private void handleStatusCode(int status) {
        if (status == 0) {
            DeviceHelper.beepBrief();
            DeviceHelper.vibrateLong(this);
        } else if (status == 174) {
            DeviceHelper.beepMedium();
            DeviceHelper.vibratePattern(this);
            ByteUtils.showMessage(this, getResources().getString(R.string.toast_invalid_key));
        }
    }

    private static boolean isTestBuild() {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    // Status word 6985: conditions of use not satisfied
    private byte[] buildNotAllowedResponse() {
        // Seven zero bytes followed by the status word, the same length as the key response.
        byte[] result = new byte[9];
        result[7] = 0x69;
        result[8] = (byte)0x85;
        return result;
    }
}
