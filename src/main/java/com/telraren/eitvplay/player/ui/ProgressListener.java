/*
 * Receives progress updates as a single integer value.
 */
package com.telraren.eitvplay.player.ui;

public interface ProgressListener {
    void onProgressChanged(int progress);
}
