/*
 * Stand-in for com.batch.android.Config (the Batch SDK, which no registry serves). It only holds
 * the API key passed to Batch.setConfig.
 */
package com.batch.android;

public final class Config {

    final String apiKey;

    public Config(String apiKey) {
        this.apiKey = apiKey;
    }
}
