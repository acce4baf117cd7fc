/*
 * Decodes a result data format code: fromInt returns Standard for 1 and Unknown for every other
 * code, because the loop keeps the Unknown default unless a value matches.
 */
package com.mellarel.app.pacific.PayloadHelper;

public enum ReaderResultDataFormat {
    Standard(1),
    Unknown(-1);

    private final int value;

    ReaderResultDataFormat(int value) {
        this.value = value;
    }

    public static ReaderResultDataFormat fromInt(int code) {
        ReaderResultDataFormat status = Unknown;

        for (var item :
                ReaderResultDataFormat.values()) {
            if (item.value == code) {
                status = item;
                break;
            }
        }

        return status;
    }
}
