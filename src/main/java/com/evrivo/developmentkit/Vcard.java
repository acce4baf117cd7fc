/*
 * Models a stored card record made of identity strings, an options string whose leading hex bytes
 * are read as permission and flag bits, and three data fields usually held encrypted under a key
 * tied to each card. The static initializer builds the default strings once, and createVcard and
 * createPlusVcard use them to assemble a new card: the id is derived first, then the data is
 * stored under a key that mixes in that id. Getters decrypt on read, while the select methods and
 * the copy constructor pass stored forms through unchanged. Every key lookup goes through
 * SecureKeyProvider with ArcBlue.holder.context, so that context must be set before any encrypting
 * or decrypting call.
 */
package com.evrivo.developmentkit;

import android.content.ContentValues;
import android.content.Context;

import java.util.Objects;

public class Vcard {
    /**
     * Filled once by the static block and applied to new cards by createVcard and createPlusVcard.
     */
    static final String defaultSiteCode;
    static final String defaultConfName;
    static final String defaultOptions;
    static final String plusOptions;

    private static final String dataPrefix;
    private static final String defaultName;
    /**
     * Upper-case hash of defaultConfName; verifyChecksum compares hashes of card bytes against it.
     */
    private static final String expectedChecksum;

    /**
     * Values held in type; createVcard sets TYPE_CSN, createPlusVcard sets TYPE_CSN_PLUS, and the
     * online constructor chooses between TYPE_ONLINE and TYPE_DEFAULT.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_CSN = 1;
    public static final int TYPE_CSN_PLUS = 2;
    public static final int TYPE_ONLINE = 3;

    static {
        defaultSiteCode = buildSiteCode();
        defaultName = buildName().toUpperCase();
        defaultConfName = buildConfName().toUpperCase();
        // Must follow the line above, because it hashes defaultConfName, which is null until then;
        // it is upper-cased because verifyChecksum upper-cases before comparing.
        expectedChecksum = HashUtils.hash(defaultConfName).toUpperCase();
        defaultOptions = buildOptions();
        plusOptions = buildPlusOptions();
        dataPrefix = buildPrefix();
    }

    public int index = 1;
    /**
     * These start as empty strings, so a card built with the no-argument constructor returns ""
     * rather than null from these getters.
     */
    private String id = "", confName  = "", name  = "", data  = "", options  = "";
    private String siteCode  = "", primaryData = "", secondaryData = "";
    /**
     * Stays -1 until setEncodedDataValue stores kind 0, 1 or 2 or setStoredData restores a value.
     */
    int dataKind = -1;
    private int type = TYPE_DEFAULT;
    private String uuid;
    private String originatingServer;
    private int status;
    private int remotesPosition;
    private int transferable = 0;
    /**
     * Cached hashes for getConfNameASCII and getNameASCII; the matching setter resets each to null
     * so the next call hashes again.
     */
    private String confNameAscii = null;
    private String nameAscii = null;
    private String visitorInfo;
    private int state;

    /**
     * Builds a 28-character string: each character is characters[k], where k comes from scaling
     * and offsetting a ByteUtils.randomIndex value. Only slots 0 to 27 of the 100-slot array are
     * filled and read. Any k outside the table throws during class initialization, which makes the
     * whole class unusable.
     */
    private static String buildConfName() {
        int[] lengths = new int[100];
        char[] characters = ByteUtils.getCharTable();
        final char KEY2 = 2;
        final char KEY3 = 3;
        lengths[0] = KEY2+15*ByteUtils.randomIndex(17);
        lengths[1] = 1+15*ByteUtils.randomIndex(135);
        lengths[2] = ByteUtils.randomIndex(55)*16;
        lengths[3] = ByteUtils.randomIndex(26)*8-1;
        lengths[4] = ByteUtils.randomIndex(55)*16;
        lengths[5] = KEY2 + ByteUtils.randomIndex(140)*7;
        lengths[6] = ByteUtils.randomIndex(55)*16;
        lengths[7] = ByteUtils.randomIndex(55)*16;
        lengths[8] = ByteUtils.randomIndex(70)*15;
        lengths[9] = KEY2+ByteUtils.randomIndex(15)*14;
        lengths[10] = KEY2+ByteUtils.randomIndex(17)*15;
        lengths[11] = 1+ByteUtils.randomIndex(100)*7;
        lengths[12] = ByteUtils.randomIndex(55)*16;
        lengths[13] = ByteUtils.randomIndex(26)*8-1;
        lengths[14] = ByteUtils.randomIndex(55)*16;
        lengths[15] = ByteUtils.randomIndex(70)*15;
        lengths[16] = ByteUtils.randomIndex(55)*16;
        lengths[17] = 3+16*ByteUtils.randomIndex(72);
        lengths[18] = ByteUtils.randomIndex(55)*16;
        lengths[19] = ByteUtils.randomIndex(100)*7;
        lengths[20] = ByteUtils.randomIndex(55)*16;
        lengths[21] = KEY3 + ByteUtils.randomIndex(51)*15;
        lengths[22] = ByteUtils.randomIndex(70)*15;
        lengths[23] = KEY2+ByteUtils.randomIndex(15)*14;
        lengths[24] = KEY2+ByteUtils.randomIndex(17)*15;
        lengths[25] = KEY3 + ByteUtils.randomIndex(72)*16;
        lengths[26] = KEY2+ByteUtils.randomIndex(17)*15;
        lengths[27] = KEY2+ByteUtils.randomIndex(17)*15;

        StringBuilder result = new StringBuilder(100);

        // Reads exactly the 28 slots assigned above; making the string longer means assigning more
        // slots first.
        for (int i = 0; i < 28; i++) {
            result.append(characters[lengths[i]]);
        }
        return result.toString();
    }
    /**
     * Same construction as buildConfName and also 28 characters long; slots 9 to 27 use the same
     * expressions, and the earlier slots differ. The result is upper-cased when stored in
     * defaultName.
     */
    private static String buildName() {
        int[] lengths = new int[100];
        char[] characters = ByteUtils.getCharTable();
        final char KEY2 = 2;
        final char KEY3 = 3;
        lengths[0] = KEY3+15*ByteUtils.randomIndex(51);
        lengths[1] = 1 + 15*ByteUtils.randomIndex(135);
        lengths[2] = KEY3 + 15*ByteUtils.randomIndex(51);
        lengths[3] = KEY2 + ByteUtils.randomIndex(17)*15;
        lengths[4] = ByteUtils.randomIndex(55)*16;
        lengths[5] = KEY3 + ByteUtils.randomIndex(72)*16;
        lengths[6] = ByteUtils.randomIndex(55)*16;
        lengths[7] = KEY2 + ByteUtils.randomIndex(17)*15;
        lengths[8] = ByteUtils.randomIndex(70)*15;
        lengths[9] = KEY2+ByteUtils.randomIndex(15)*14;
        lengths[10] = KEY2+ByteUtils.randomIndex(17)*15;
        lengths[11] = 1+ByteUtils.randomIndex(100)*7;
        lengths[12] = ByteUtils.randomIndex(55)*16;
        lengths[13] = ByteUtils.randomIndex(26)*8-1;
        lengths[14] = ByteUtils.randomIndex(55)*16;
        lengths[15] = ByteUtils.randomIndex(70)*15;
        lengths[16] = ByteUtils.randomIndex(55)*16;
        lengths[17] = 3+16*ByteUtils.randomIndex(72);
        lengths[18] = ByteUtils.randomIndex(55)*16;
        lengths[19] = ByteUtils.randomIndex(100)*7;
        lengths[20] = ByteUtils.randomIndex(55)*16;
        lengths[21] = KEY3 + ByteUtils.randomIndex(51)*15;
        lengths[22] = ByteUtils.randomIndex(70)*15;
        lengths[23] = KEY2+ByteUtils.randomIndex(15)*14;
        lengths[24] = KEY2+ByteUtils.randomIndex(17)*15;
        lengths[25] = KEY3 + ByteUtils.randomIndex(72)*16;
        lengths[26] = KEY2+ByteUtils.randomIndex(17)*15;
        lengths[27] = KEY2+ByteUtils.randomIndex(17)*15;

        StringBuilder result = new StringBuilder(100);

        for (int i = 0; i < 28; i++) {
            result.append(characters[lengths[i]]);
        }
        return result.toString();
    }
    /**
     * Produces the two-character default options string. readPermissionByte parses these two
     * characters as hex, and because the string is shorter than four characters, readFlagByte
     * returns 0 for a default card.
     */
    private static String buildOptions() {
        int[] lengths = new int[100];
        char[] characters = ByteUtils.getCharTable();
        final char KEY2 = 2;
        final char KEY3 = 3;
        lengths[0] = KEY2+ByteUtils.randomIndex(15)*14;
        lengths[1] = KEY3+14*ByteUtils.randomIndex(35);

        StringBuilder result = new StringBuilder(100);

        for (int i = 0; i < 2; i++) {
            result.append(characters[lengths[i]]);
        }

        return result.toString();
    }
    /**
     * Two-character options used by createPlusVcard; like the default options, it leaves every
     * flag bit clear.
     */
    private static String buildPlusOptions() {
        int[] lengths = new int[100];
        char[] characters = ByteUtils.getCharTable();
        final char KEY2 = 2;
        final char KEY3 = 3;
        lengths[0] = KEY2 + ByteUtils.randomIndex(72)*16;
        lengths[1] = KEY3 + ByteUtils.randomIndex(35)*14;

        StringBuilder result = new StringBuilder(100);
        for (int i = 0; i < 2; i++) {
            result.append(characters[lengths[i]]);
        }
        return result.toString();
    }

    /**
     * Returns a new ContentValues keyed by ActiveCard names, each value taken from
     * ByteUtils.randomString with the fixed length shown on its line.
     */
    protected static ContentValues random() {
        ContentValues values = new ContentValues();

        values.put(ActiveCard.confNameAscii, ByteUtils.randomString(14));
        values.put(ActiveCard.visitorInfo, ByteUtils.randomString(14));
        values.put(ActiveCard.status, ByteUtils.randomString(48));
        values.put(ActiveCard.type, ByteUtils.randomString(1));
        values.put(ActiveCard.nameAscii, ByteUtils.randomString(2));
        values.put(ActiveCard.defaultName, ByteUtils.randomString(1));
        values.put(ActiveCard.defaultConfName, ByteUtils.randomString(16));
        values.put(ActiveCard.expectedChecksum, ByteUtils.randomString(16));
        values.put(ActiveCard.remotesPosition, ByteUtils.randomString(16));
        values.put(ActiveCard.transferable, ByteUtils.randomString(16));
        values.put(ActiveCard.defaultSiteCode, ByteUtils.randomString(1));

        return values;
    }
    /**
     * Four-character prefix that createVcard puts in front of the card id to form the initial
     * data.
     */
    private static String buildPrefix() {
        int[] lengths = new int[100];
        char[] characters = ByteUtils.getCharTable();
        final char KEY2 = 2;
        lengths[0] = KEY2+ByteUtils.randomIndex(15)*14;
        lengths[1] = KEY2+ByteUtils.randomIndex(15)*14;
        lengths[2] = KEY2+ByteUtils.randomIndex(15)*14;
        lengths[3] = KEY2+ByteUtils.randomIndex(17)*15;

        StringBuilder result = new StringBuilder(100);

        for (int i = 0; i < 4; i++) {
            result.append(characters[lengths[i]]);
        }

        return result.toString();
    }
    /**
     * Four-character default site code; the last two slots use a step of 1 and a small negative
     * offset instead of a scaled index.
     */
    private static String buildSiteCode() {
        int[] lengths = new int[100];
        char[] characters = ByteUtils.getCharTable();
        final char KEY3 = 3;
        lengths[0] = KEY3+ByteUtils.randomIndex(51)*15;
        lengths[1] = KEY3+ByteUtils.randomIndex(35)*14;
        lengths[2] = ByteUtils.randomIndex(33)*1-3;
        lengths[3] = ByteUtils.randomIndex(36)*1-2;

        StringBuilder result = new StringBuilder(100);

        for (int i = 0; i < 4; i++) {
            result.append(characters[lengths[i]]);
        }

        return result.toString();
    }

    /**
     * Leaves uuid, originatingServer and visitorInfo null and status, remotesPosition and state 0;
     * the copy constructor starts here and then overwrites them.
     */
    public Vcard() {
    }

    /**
     * Only type depends on online.
     */
    public Vcard(boolean online) {
        // Unlike the default constructor, these string fields become "", so string getters and
        // isVisitor see empty values rather than null.
        this.uuid = "";
        this.originatingServer = "";
        this.remotesPosition = 2;
        this.type = online ? TYPE_ONLINE : TYPE_DEFAULT;
        this.status = 0;
        this.visitorInfo = "";
        this.state = 1;
    }

    /**
     * A null data argument is ignored and leaves the fields and dataKind unchanged; any other
     * value is always encrypted before it is stored.
     */
    void setEncodedData(int kind, String data) {
        if( data == null ) {
            return;
        }
        setEncodedDataValue(kind, data, true);
    }

    /**
     * Kind 0 writes primaryData, kind 1 writes secondaryData, and kind 2 writes the same value
     * into both. Any other kind returns before dataKind changes, so the value is dropped even
     * though encryption has already run.
     */
    private void setEncodedDataValue(int kind, String data, boolean encrypt) {
        if (encrypt) {
            data = StringCrypto.encrypt(getKey(), data);
        }
        switch (kind) {
            case 0:
                primaryData = data;
                break;
            case 1:
                secondaryData = data;
                break;
            case 2:
                primaryData = data;
                secondaryData = data;
                break;
            default:
                return;
        }
        // Records the kind of the last accepted write; createVcard ends with dataKind 1.
        this.dataKind = kind;
    }

    /**
     * Restores the stored (encrypted) forms of the data fields, as the card store reads them back.
     */
    void setStoredData(String data, String primaryData, String secondaryData, int dataKind) {
        // Values are assigned as given, with no encryption, so they must already be in stored
        // form.
        this.data = data;
        this.primaryData = primaryData;
        this.secondaryData = secondaryData;
        this.dataKind = dataKind;
    }

    /**
     * With decrypt true, the result follows getData, which may return plain text when permission
     * bit 0 is set; with false it is the raw field, which is what the copy constructor uses.
     */
    String selectData(boolean decrypt) {
        if (decrypt) {
            return getData();
        }
        return data;
    }

    String selectPrimaryData(boolean decrypt) {
        if (decrypt) {
            return getPrimaryData();
        }
        return primaryData;
    }

    String selectSecondaryData(boolean decrypt) {
        if (decrypt) {
            return getSecondaryData();
        }
        return secondaryData;
    }

    public String getId() {
        return id;
    }

    public String getConfName() {
        return confName;
    }

    /**
     * Hashes confName lazily and caches the result; a null or empty name returns "" without
     * caching, so later calls check again.
     */
    public String getConfNameASCII() {
        if (confNameAscii != null) {
            return confNameAscii;
        }
        if (this.confName == null || this.confName.length() <= 0) {
            return "";
        }

        confNameAscii = HashUtils.hash(this.confName);
        return confNameAscii;
    }

    /**
     * Empty or null data is returned as is. When permission bit 0 is set, setData stored plain
     * text, so it is returned unchanged; otherwise it is decrypted with the card key. The options
     * must carry the same bit at write time and read time.
     */
    public String getData() {
        if (data == null || data.length() == 0) {
            return data;
        }
        if (canDisplayVcardData()) {
            return data;
        }
        return StringCrypto.decrypt(getKey(), data);
    }

    /**
     * Reads a 4-hex-digit byte count and returns that many bytes as hex. For example,
     * "0003AABBCCDD" gives a length of 3, so the result is substring(4, 10), which is "AABBCC".
     * Strings of 4 characters or fewer give "". A parse failure, or a count longer than the
     * string, is caught and printed, and the method returns "0000".
     */
    public String getDataBytesOnly() {
        String data = getData();
        if (data == null || data.length() <= 4) {
            return "";
        }
        try {
            // the first 4 hex characters hold the byte count of the data
            int length = ByteUtils.hexToInt(data.substring(0, 4));
            // each byte takes 2 hex characters after the 4-character length
            int maxLength = 4 + 2 * length;
            return data.substring(4, maxLength);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0000";
    }

    public String getName() {
        return name;
    }

    /**
     * Same lazy, cached hashing as getConfNameASCII, applied to name.
     */
    public String getNameASCII() {
        if (nameAscii != null) {
            return nameAscii;
        }
        if (this.name == null || this.name.length() <= 0) {
            return "";
        }

        nameAscii = HashUtils.hash(this.name);
        return nameAscii;
    }

    public String getOptions() {
        return options;
    }

    public String getSiteCode() {
        return siteCode;
    }

    /**
     * Any non-empty value is always decrypted, whatever the permission bits say; getData is the
     * only getter that checks bit 0.
     */
    String getPrimaryData() {
        if (primaryData == null || primaryData.length() == 0) {
            return primaryData;
        }
        return StringCrypto.decrypt(getKey(), primaryData);
    }

    String getSecondaryData() {
        if (secondaryData == null || secondaryData.length() == 0) {
            return secondaryData;
        }
        return StringCrypto.decrypt(getKey(), secondaryData);
    }

    public int getIndex() {
        return index;
    }

    public String getUUID() {
        return uuid;
    }

    public String getOriginatingServer() {
        return originatingServer;
    }

    public int getType() {
        return type;
    }

    public int getStatus() {
        return status;
    }

    public int getRemotesPosition() {
        return remotesPosition;
    }

    public int getIsTransferable() {
        return transferable;
    }

    /**
     * Only the value 1 counts; any other integer stored by setIsTransferable reads as false.
     */
    public boolean isTransferable() {
        return transferable == 1;
    }

    // Returns -1 when no visitor info is set.
    public long getTimeToBegin(String initialDate) {
        if (visitorInfo == null || visitorInfo.equals("")) {
            return -1;
        }
        // An input longer than 23 characters keeps its first 23 and gets "+0000" added; for
        // example, a 29-character date becomes 28 characters. The visitor date instead gets
        // ".000+0000" added before both strings go to ByteUtils.elapsedBetween.
        if (initialDate.length() > 23) {
            initialDate = initialDate.substring(0, 23) + "+0000";
        }
        return ByteUtils.elapsedBetween(initialDate, getVisitorDate() + ".000+0000");
    }

    /**
     * Returns the text before the first comma, or the whole string if there is no comma; returns
     * null only when visitorInfo is null.
     */
    private String getVisitorDate() {
        String vInfo= getVisitorInfo();
        if (vInfo != null) {
            String[] arrayString =  vInfo.split(",");
            return arrayString[0];
        }
        return null;

    }

    /**
     * Returns the third comma-separated field; visitor info with fewer than three fields throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getVisitorTime() {
        String vInfo = getVisitorInfo();
        if (vInfo != null) {
            String[] arrayString = vInfo.split(",");
            return arrayString[2];
        }
        return null;

    }

    public int getState() {
        return state;
    }

    public boolean isCSN() {
        return this.type == TYPE_CSN;
    }

    public boolean isCSNplus() {
        return this.type == TYPE_CSN_PLUS;
    }

    /**
     * True only for non-null, non-empty visitor info, the same test that getTimeToBegin and
     * isBefore use.
     */
    public boolean isVisitor() {
        return getVisitorInfo() != null && !getVisitorInfo().isEmpty();
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setConfName(String confName) {
        this.confNameAscii = null;
        this.confName = confName;
    }

    /**
     * Decodes the bytes with the false flag and goes through setConfName so the cached hash is
     * cleared.
     */
    void setConfNameBytes(byte[] confName) {
        this.setConfName(ByteUtils.bytesToString(confName, false));
    }

    /**
     * When options are null or empty, the call stores nothing, which is why createVcard sets
     * options first. Otherwise, permission bit 0 decides between storing plain text and storing
     * ciphertext under the card key.
     */
    public void setData(String data) {
        if (options != null && options.length() != 0) {
            this.data = canDisplayVcardData() ? data : StringCrypto.encrypt(getKey(), data);
        }
    }

    public void setName(String name) {
        this.nameAscii = null;
        this.name = name;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setSiteCode(String siteCode) {
        this.siteCode = siteCode;
    }

    public void setIndex(int i) {
        index = i;
    }

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setOriginatingServer(String originatingServer) {
        this.originatingServer = originatingServer;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setRemotesPosition(int remotesPosition) {
        this.remotesPosition = remotesPosition;
    }

    public void setIsTransferable(int transferable) {
        this.transferable = transferable;
    }

    /**
     * Joins the decrypted data values and the other fields with no separators, so field boundaries
     * cannot be recovered. A null field appears as "null" and integers appear in decimal.
     */
    String toRecordString() {
        return this.getId() + this.getConfName() + this.getName() +
                this.getData() + this.getOptions() + this.getSiteCode() + this.getPrimaryData() +
                this.getSecondaryData() + this.getUUID() + this.getOriginatingServer() +
                this.getType() + this.getStatus() + this.getRemotesPosition() + this.getIsTransferable() +
                this.getVisitorInfo();
    }

    /**
     * Permission byte bits are read as follows: bit 0 means data is stored plain, bit 1 covers the
     * site code, bit 2 the conf name, bits 3 to 6 the four buttons, and bit 7 clear means BCD
     * encoding.
     */
    public boolean canDisplaySiteCode() {
        return ByteUtils.isBitSet(readPermissionByte(), 1);
    }
    public boolean canDisplayVcardData() {
       return ByteUtils.isBitSet(readPermissionByte(), 0);
    }
    public boolean isPidBCDEncoded() {
        return !ByteUtils.isBitSet(this.readPermissionByte(), 7);
    }
    public boolean canDisplayConfName() {
        return ByteUtils.isBitSet(readPermissionByte(), 2);
    }


    public boolean canDisplayButtonLeft1() {
        return ByteUtils.isBitSet(readPermissionByte(), 3);
    }
    public boolean canDisplayButtonLeft2() {
        return ByteUtils.isBitSet(readPermissionByte(), 5);
    }
    public boolean canDisplayButtonRight1() {
        return ByteUtils.isBitSet(readPermissionByte(), 4);
    }
    public boolean canDisplayButtonRight2() {
        return ByteUtils.isBitSet(readPermissionByte(), 6);
    }

    /**
     * Flag byte bits 0 to 2 come from the third and fourth option characters, and all read as
     * clear for two-character options.
     */
    public boolean isProtocol3i() {
        return ByteUtils.isBitSet(readFlagByte(), 0);
    }
    public boolean isScreenUnlockRequiredToAuth() {
        return ByteUtils.isBitSet(readFlagByte(), 1);
    }
    public boolean isVcardNotDeletable() {
        return ByteUtils.isBitSet(readFlagByte(), 2);
    }
    /**
     * Options of 3 characters or fewer give 0. Non-hex characters throw NumberFormatException
     * here, unlike in readPermissionByte, and null options throw NullPointerException.
     */
    private byte readFlagByte() {
        if (this.options.length() <= 3) {
            return 0;
        }
        // For example, options "01FF" parse to 255, which casts to byte -1 with all bits set.
        return (byte) Integer.parseInt(this.options.substring(2, 4), 16);
    }
    /**
     * Any failure, such as null options, fewer than two characters or non-hex text, leaves 0. In
     * that case data is treated as encrypted and isPidBCDEncoded returns true.
     */
    private byte readPermissionByte() {
        byte permission = 0;
        try {
            // For example, "A3" parses to 163, which casts to byte -93 and keeps the same bit
            // pattern.
            permission = (byte) Integer.parseInt(this.options.substring(0, 2), 16);
        } catch (Exception e) {}

        return permission;
    }

    /**
     * Empty or null data gives 16 zero bytes; otherwise the decrypted data is decoded as hex.
     */
    byte[] getDataBytes() {
        String dataStr = this.getData();
        if (dataStr == null || dataStr.length() <= 0) {
            return new byte[16];
        }

        return ByteUtils.hexToBytes(dataStr);
    }
    private static String bytesToCardString(byte[] bytes) {
        return ByteUtils.bytesToString(ByteUtils.copyRange(bytes, 0, 14), false);
    }
    /**
     * True when the hash of the first 14 bytes, read as a string, equals the upper-cased hash of
     * defaultConfName.
     */
    static boolean verifyChecksum(byte[] dataBytes) {
        return HashUtils.hash(Vcard.bytesToCardString(dataBytes)).toUpperCase().equals(Vcard.expectedChecksum);
    }

    /**
     * Opens a new provider on each call and clones the key before clearKeyBuffer, so the copy
     * survives the clearing. The digest mixes in the id, so changing the id after data is stored
     * makes getData use a different key.
     */
    private String getKey() {
        SecureKeyProvider provider = new SecureKeyProvider(ArcBlue.holder.context);
        byte[] fileKey = provider.getKey(false).clone();
        provider.clearKeyBuffer();

        return StringCrypto.digest(ByteUtils.bytesToString(fileKey, false) + this.getId());
    }

    String getVisitorInfo() {
        return visitorInfo;
    }
    void setVisitorInfo(String visitorInfo) {
        this.visitorInfo = visitorInfo;
    }

    /**
     * Compares the strings character by character, which gives date order only when both use the
     * same fixed-width format; returns false when there is no visitor info.
     */
    boolean isBefore(String date) {
        if (visitorInfo == null || visitorInfo.equals("")) {
            return false;
        }
        return date.compareTo(Objects.requireNonNull(getVisitorDate())) < 0;
    }

    static Vcard createVcard(Context context, boolean noRandomSuffix) {
        Vcard vcard = new Vcard();
        vcard.setName(Vcard.defaultName);
        vcard.setConfName(Vcard.defaultConfName);
        vcard.setSiteCode(Vcard.defaultSiteCode);
        vcard.setOptions(Vcard.defaultOptions);

        // 16 fresh bytes become the secondary value stored under kind 1.
        String confKey = ByteUtils.bytesToString(ByteUtils.randomBytes(16), false);
        // The value derived by KeySeedCollector becomes the primary value stored under kind 0.
        String keyString = ByteUtils.bytesToString(new KeySeedCollector().deriveKey(context), false);
        String idKey = StringCrypto.keyPrefix() + DeviceHelper.getDeviceId(context);
        // With noRandomSuffix true, the id input depends only on the prefix and the device id;
        // otherwise two extra characters are appended on each call.
        if (!noRandomSuffix) {
            idKey = idKey + ByteUtils.randomString(2);
        }
        // The card id is the string form of the first 4 derived bytes.
        String cardId = ByteUtils.bytesToString(ByteUtils.copyRange(StringCrypto.deriveBytes(keyString, idKey), 0, 4), false);
        // The id is set before the data, because the data is encrypted under a key that mixes in
        // the id. Options were set above, which is required for setData to store anything.
        vcard.setId(cardId);
        vcard.setData(Vcard.dataPrefix + cardId);
        // Passing encrypt false stores both values exactly as given, and dataKind ends at 1 after
        // the second call.
        vcard.setEncodedDataValue(0, keyString, false);
        vcard.setEncodedDataValue(1, confKey, false);
        vcard.setType(Vcard.TYPE_CSN);
        return vcard;
    }

    /**
     * Builds a card with no random id suffix, then replaces its options and type. The data was
     * stored according to the default options' bit 0, but getData reads it according to the plus
     * options' bit 0.
     */
    static Vcard createPlusVcard(Context context) {
        Vcard vcard = createVcard(context, true);
        vcard.setOptions(Vcard.plusOptions);
        vcard.setType(Vcard.TYPE_CSN_PLUS);

        return vcard;
    }

    /**
     * Zeroizes the non-empty string fields of this card.
     */
    void wipe() {
        // Null and empty fields are skipped; only the seven string fields checked here are passed
        // to ByteUtils.zeroize.
        if (this.id != null && this.id.length() > 0) {
            ByteUtils.zeroize(this.id);
        }
        if (this.confName != null && this.confName.length() > 0) {
            ByteUtils.zeroize(this.confName);
        }
        if (this.name != null && this.name.length() > 0) {
            ByteUtils.zeroize(this.name);
        }
        if (this.data != null && this.data.length() > 0) {
            ByteUtils.zeroize(this.data);
        }
        if (this.siteCode != null && this.siteCode.length() > 0) {
            ByteUtils.zeroize(this.siteCode);
        }
        if (this.primaryData != null && this.primaryData.length() > 0) {
            ByteUtils.zeroize(this.primaryData);
        }
        if (this.secondaryData != null && this.secondaryData.length() > 0) {
            ByteUtils.zeroize(this.secondaryData);
        }
    }

    /**
     * Copies the stored forms through the select methods with false, so encrypted values are not
     * decrypted. Because the id is copied as well, the copy derives the same key. With copyKeys
     * false, primaryData and secondaryData stay "", yet dataKind is still copied.
     */
    public Vcard(Vcard vcard,boolean copyKeys) {
        this();
        this.id = vcard.getId();
        this.confName = vcard.getConfName();
        this.name = vcard.getName();
        this.data = vcard.selectData(false);
        this.options = vcard.getOptions();
        this.siteCode = vcard.getSiteCode();
        this.dataKind = vcard.dataKind;
        this.index = vcard.getIndex();
        this.type = vcard.getType();
        this.uuid = vcard.getUUID();
        this.originatingServer = vcard.getOriginatingServer();
        this.status = vcard.getStatus();
        this.remotesPosition = vcard.getRemotesPosition();
        this.transferable = vcard.getIsTransferable();
        this.visitorInfo = vcard.getVisitorInfo();
        this.state = vcard.getState();
        if (copyKeys) {
            this.primaryData = vcard.selectPrimaryData(false);
            this.secondaryData = vcard.selectSecondaryData(false);
        }
    }

}
