/*
 * Stand-in for the ad SDK's listener, which is not served here. No ad network is reached: every
 * load ends in onAdFailedToLoad. The names are those the callers use: a() for an opened ad, b()
 * for a loaded one.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void b() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
