/*
 * Stand-in for the store's licensing library, which no package registry serves. It stands for a
 * licence server and always refuses. Only the members the game calls are here.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
