package com.belnenex.emedia.server;

/**
 * Notified with the path both when it is selected and when it is cleared.
 */
public interface PathCallback {
    void onPathSelected(String path);

    void onPathCleared(String path);
}
