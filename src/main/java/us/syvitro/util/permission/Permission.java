/*
 * Each constant keeps the manifest permission string passed to it, and toString returns that
 * string rather than the constant's own name.
 */
package us.syvitro.util.permission;

import android.Manifest;

/**
 * Runtime permissions the app asks for; toString() gives the manifest permission string.
 */
public enum Permission {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

    private final String name;

    Permission(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
