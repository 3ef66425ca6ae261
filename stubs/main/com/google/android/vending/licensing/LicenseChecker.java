/*
 * Stand-in for the store's licensing library, which no package registry serves. It stands for a
 * licence server and always refuses. Only the members the game calls are here.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** The reason given with every refusal: the store does not license this app. */
    public static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}
