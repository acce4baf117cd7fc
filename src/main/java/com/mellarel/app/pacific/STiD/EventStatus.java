/*
 * Event codes that STiDActivity puts in the status field of each event it sends to JavaScript,
 * read through getValue.
 */
package com.mellarel.app.pacific.STiD;

enum EventStatus {
    INIT_END(0),
    UPDATE_V_LIST(1),
    DOWNLOAD_VCARD_START(2),
    DOWNLOAD_VCARD_END(3),
    AUTH_DETECTED(4),
    AUTH_COMPLETE(5);

    private int value;

    EventStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
