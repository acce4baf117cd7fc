/*
 * Decodes an unlock reason by returning the first constant, in declaration order, whose value
 * matches the code. OpenedByGuestKey and NotApplicable both hold 1, so code 1 yields
 * OpenedByGuestKey, and an unmatched code such as 2 falls back to NotApplicable.
 */
package com.mellarel.app.pacific.PayloadHelper;

public enum UnlockReason {
    OpenedByGuestKey(1),
    OpenedByStaffKey(16),
    OpenedbySpecialKey(32),
    NotApplicable(1);

    private final int value;

    UnlockReason(int value) {
        this.value = value;
    }

    public static UnlockReason fromInt(int code) {
        UnlockReason status = NotApplicable;

        for (var item :
                UnlockReason.values()) {
            if (item.value == code) {
                status = item;
                break;
            }
        }

        return status;
    }
}
