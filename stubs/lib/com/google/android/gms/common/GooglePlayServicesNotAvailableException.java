// Stand-in for play-services' com.google.android.gms.common.GooglePlayServicesNotAvailableException (not served
// here): Google Play services are not on the device.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        this.errorCode = errorCode;
    }
}
