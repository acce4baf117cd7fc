// Stand-in for the Mobile Keys server that the SDK talks to: it redeems invitation codes for keys.
package com.assaabloy.mobilekeys.api;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

final class MobileKeysServer {
    /** The mobile key issued for an invitation code, or null for an empty code. */
    static String redeem(String invitationCode) {
        if (invitationCode == null || invitationCode.trim().isEmpty()) {
            return null;
        }
        return UUID.nameUUIDFromBytes(invitationCode.trim().getBytes(StandardCharsets.UTF_8)).toString();
    }
}
