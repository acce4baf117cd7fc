/*
 * Turns an integer code into a reader battery level: fromInt returns the matching constant, so 0
 * to 2 give Good, Warning or Critical, and any other code, such as 5, gives NotApplicable.
 */
package com.mellarel.app.pacific.PayloadHelper;

public enum ReaderBatteryStatus {
    Good(0),
    Warning(1),
    Critical(2),
    NotApplicable(-1);

    private final int value;

    ReaderBatteryStatus(int value) {
        this.value = value;
    }

    public static ReaderBatteryStatus fromInt(int code) {
        ReaderBatteryStatus status = NotApplicable;

        for (var item :
                ReaderBatteryStatus.values()) {
            if (item.value == code) {
                status = item;
                break;
            }
        }

        return status;
    }
}
