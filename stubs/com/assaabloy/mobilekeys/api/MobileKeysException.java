// Stand-in for the Mobile Keys SDK's MobileKeysException: a failure with its error code.
package com.assaabloy.mobilekeys.api;

public class MobileKeysException extends Exception {
    private final MobileKeysApiErrorCode errorCode;

    public MobileKeysException(MobileKeysApiErrorCode errorCode) {
        super(errorCode.name());
        this.errorCode = errorCode;
    }

    public MobileKeysApiErrorCode getErrorCode() {
        return errorCode;
    }
}
