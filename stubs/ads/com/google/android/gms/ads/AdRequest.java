/*
 * Stand-in for the ad SDK's request, which is not served here. It carries nothing; b() stands for
 * adding a test device, as its callers name it.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public Builder b(String testDevice) {
            return this;
        }

        /**
         * Holds nothing, unlike the SDK's built request.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
