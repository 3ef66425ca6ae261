/*
 * Stand-in for the store's licensing library, which no package registry serves. It stands for a
 * licence server and always refuses. Only the members the game calls are here.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
