/*
 * Stand-in for com.batch.android.BatchUnlockListener (the Batch SDK, which no registry serves).
 */
package com.batch.android;

public interface BatchUnlockListener {
    void onRedeemAutomaticOffer(Offer offer);
}
