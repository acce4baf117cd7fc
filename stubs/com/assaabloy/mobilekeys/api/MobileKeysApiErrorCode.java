// Stand-in for the Mobile Keys SDK's error codes: those the app names and those the stand-in gives.
package com.assaabloy.mobilekeys.api;

public enum MobileKeysApiErrorCode {
    DEVICE_NOT_ELIGIBLE,
    INTERNAL_ERROR,
    SERVER_UNREACHABLE,
    SDK_BUSY,
    SDK_NOT_STARTED,
    INVALID_INVITATION_CODE,
    ENDPOINT_NOT_SETUP
}
