/*
 * Holds the isAuth and biometricIsActive flags returned by getNativeBiometricStatus.
 */
package com.obrabex.biometric;

class Status {
    boolean isAuth;
    boolean biometricIsActive;

    public Status(boolean isAuth, boolean biometricIsActive) {
        this.isAuth = isAuth;
        this.biometricIsActive = biometricIsActive;
    }
}
