/*
 * Maps an integer code to an access control system: fromInt returns the first constant whose value
 * equals the code, so 1 gives Visionline and any other code, such as 7, gives SystemUnknown.
 */
package com.mellarel.app.pacific.PayloadHelper;

public enum AccessControlSystem {
    Visionline(1),
    SystemUnknown(-1);

    private final int value;

    AccessControlSystem(int value) {
        this.value = value;
    }

    public static AccessControlSystem fromInt(int code) {
        AccessControlSystem status = SystemUnknown;

        for (var item :
                AccessControlSystem.values()) {
            if (item.value == code) {
                status = item;
                break;
            }
        }

        return status;
    }
}
