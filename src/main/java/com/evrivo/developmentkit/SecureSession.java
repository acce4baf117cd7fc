package com.evrivo.developmentkit;

import java.util.ArrayList;
import java.util.List;

final class SecureSession {
    BleDevice reader;
    String sessionId;

    private byte mode;
    private int readTimeout;
    private int writeTimeout;
    private byte counter;
    private byte sendCounter;
    private int blockCount;
    private byte blockIndex;
    byte lastCommand;
    private byte[] derivedKey;
    private List<Byte> inputBuffer;
    private List<Byte> outputBuffer;

    byte phase;
    boolean finished;

    byte[] challenge;
    byte[] keyBlock;
    byte[] block;

    boolean ready = false;

    int revision;
    boolean closed = false;
    private boolean autoAdvance = true;
    private List<Vcard> cards = new ArrayList<>();
    private int cardIndex = 0;

    SecureSession(byte mode) {
        reset(mode);
    }

    SecureSession(byte mode, int readTimeout, int writeTimeout) {
        configure(mode, readTimeout, writeTimeout);
    }

    private void configure(byte mode, int readTimeout, int writeTimeout) {
        reset(mode);
        this.readTimeout = readTimeout;
        this.writeTimeout = writeTimeout;
    }

    private void reset(byte mode) {
        inputBuffer = new ArrayList<>();
        outputBuffer = new ArrayList<>();
        keyBlock = new byte[16];
        block = new byte[16];
        counter = 0;
        sendCounter = 1;
        blockIndex = 1;
        sequenceState = 0;
        phase = 0;
        ready = false;
        lastCommand = -1;
        derivedKey = null;
        finished = false;
        this.mode = mode;
        readTimeout = 3000;
        writeTimeout = 1000;
    }

    private int outputSize() {
        return outputBuffer.size();
    }

    private void updateBlockCount() {
        // Integer division drops a trailing partial block: 40 bytes give 2 blocks. Appending also
        // rewinds blockIndex to 1.
        blockCount = outputSize() / 16;
        blockIndex = 1;
    }

    boolean isLastBlock() {
        // Also true when fewer than 16 bytes are buffered and blockCount is 0.
        return blockCount - blockIndex < 1;
    }

    int getResponseTimeout() {
        return readTimeout;
    }

    Vcard getPreviousCard() {
        try {
            // Before any card is loaded the index is -1, and this returns null.
            return cards.get(cardIndex - 1);
        } catch (Exception e) {
            return null;
        }
    }

    byte[] getDerivedKey() {
        return derivedKey;
    }

    int getWriteTimeout() {
        return writeTimeout;
    }

    void deriveKey(byte[] challenge) {
        derivedKey = KeyDerivation.derive(sessionId, challenge);
    }

    boolean isAutoAdvance() {
        return autoAdvance;
    }

    boolean advanceCard() {
        // This must come first because it replaces both buffers with new lists. Passing the
        // current timeouts keeps them over the defaults that reset writes.
        configure(mode, readTimeout, writeTimeout);
        if (isCardListExhausted()) {
            return false;
        }
        var card = cards.get(cardIndex);
        // Command 0x41 only for CSN cards on readers of version 7 or later, 0x40 otherwise
        if (reader != null && (card.isCSN() || card.isCSNplus()) && reader.getVersion() >= 7) {
            lastCommand = 0x41;
        } else {
            lastCommand = 0x40;
        }
        phase = 1;
        sessionId = card.getPrimaryData();
        appendToOutput(ByteUtils.pad(card.getDataBytes()));
        // Advanced after use, so getPreviousCard returns the card just loaded.
        cardIndex++;
        return true;
    }

    byte[] getInputBytes() {
        var objArr = inputBuffer.toArray();
        var arr = new byte[objArr.length];
        for (var i = 0; i < objArr.length; i++) {
            arr[i] = (byte) objArr[i];
        }
        return arr;
    }

    byte nextCounter() {
        var result = (byte) (counter + 1);
        sequenceState = result + 1;
        return result;
    }

    byte padByte() {
        sequenceState = 1;
        return 0x0;
    }

    byte[] getOutputBytes() {
        var objArr = outputBuffer.toArray();
        var arr = new byte[objArr.length];
        for (var i = 0; i < objArr.length; i++) {
            arr[i] = (byte) objArr[i];
        }
        return arr;
    }

    void incrementBlock() {
        blockIndex++;
    }

    void resetCounter() {
        counter = 1;
    }

    /**
     * Contents are overwritten before the lists are dropped. The buffers stay null until
     * advanceCard rebuilds them.
     */
    void clearSecrets() {
        if (inputBuffer != null && inputBuffer.size() > 0) {
            for (int i = 0; i < inputBuffer.size(); i++) {
                inputBuffer.set(i, ByteUtils.zeroByte());
            }
        }
        if (inputBuffer != null) {
            inputBuffer.clear();
        }
        inputBuffer = null;

        if (outputBuffer != null && outputBuffer.size() > 0) {
            for (var i = 0; i < outputBuffer.size(); i++) {
                outputBuffer.set(i, ByteUtils.zeroByte());
            }
        }
        if (outputBuffer != null) {
            outputBuffer.clear();
        }
        outputBuffer = null;

        if (keyBlock != null && keyBlock.length > 0) {
            for (int i = 0; i < keyBlock.length; i++) {
                keyBlock[i] = ByteUtils.zeroByte();
            }
        }
        keyBlock = null;

        ByteUtils.zeroize(sessionId);

        if (derivedKey != null && derivedKey.length > 0) {
            for (var i = 0; i < derivedKey.length; i++) {
                derivedKey[i] = ByteUtils.zeroByte();
            }
        }
        derivedKey = null;
    }

    boolean isCardListExhausted() {
        if (cards == null) {
            return false;
        }
        return cards.size() <= cardIndex;
    }

    byte nextSequenceByte() {
        // sendCounter is post-incremented, so with counter 0 and sendCounter 1 this returns 3 and
        // leaves sendCounter at 2.
        var result = (byte) (1 + counter + 2 * (sendCounter++));
        sequenceState = result + 1;
        return result;
    }

    byte[] getCurrentBlock() {
        var arr = new byte[16];
        // blockIndex 2 reads bytes 16 to 31. Throws if the buffer holds fewer bytes than that.
        var offset = (blockIndex - 1) * 16;
        for (var ptr = offset; ptr < offset + 16; ptr++) {
            arr[ptr - offset] = outputBuffer.get(ptr);
        }
        return arr;
    }

    void appendInput(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        for (var i : bytes) {
            inputBuffer.add(i);
        }
    }

    byte nextOutputByte() {
        // With counter 0, sendCounter 1 and blockIndex 1 this gives 3, and the next verified byte
        // must then be 4. The cast wraps sums above 127.
        var result = (byte) (1 + counter + 2 * (sendCounter - 1) + 1 + 2 * (blockIndex - 1) + 1);
        sequenceState = result + 1;
        return result;
    }

    // Value the next byte checked by verifyByte must match
    private int sequenceState;

    byte nextInputByte() {
        byte result = (byte) (counter + 2 + 2 * (sendCounter - 1) + 2 * (blockIndex - 1));
        // For every block but the last, the expected reply is one past the byte sent and the byte
        // is rotated. On the last block the byte goes out unrotated and is itself the expected
        // value.
        if (blockCount - blockIndex >= 1) {
            sequenceState = result + 1;
            result = ByteUtils.rotateBits(result, 7);
        } else {
            sequenceState = result;
        }
        return result;
    }

    /**
     * Both sides go through the same rotateBits by 7 before comparing, and the rotated value is
     * kept in sequenceState, so each call changes the expected value even when the check fails.
     */
    boolean verifyByte(byte arg) {
        sequenceState = ByteUtils.rotateBits((byte) sequenceState, 7);
        return ByteUtils.rotateBits(arg, 7) == sequenceState;
    }

    void setCards(List<Vcard> value) {
        cards = value;
    }

    void appendToOutput(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return;
        }
        for (var i : bytes) {
            outputBuffer.add(i);
        }
        updateBlockCount();
    }
}
