// Stand-in for the Mobile Keys SDK's OpeningResult: the end of an opening, with the reader's status payload.
package com.assaabloy.mobilekeys.api.ble;

public class OpeningResult {
    private final byte[] statusPayload;

    public OpeningResult(byte[] statusPayload) {
        this.statusPayload = statusPayload;
    }

    public byte[] getStatusPayload() {
        return statusPayload;
    }
}
