/*
 * Stand-in for com.batch.android.Offer (the Batch SDK, which no registry serves). The app reads
 * nothing from it.
 */
package com.batch.android;

public final class Offer {
}
