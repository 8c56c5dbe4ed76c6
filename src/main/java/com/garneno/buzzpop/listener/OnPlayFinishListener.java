/*
 * Callback with a single no-argument method, invoked when playback finishes.
 */
package com.garneno.buzzpop.listener;

public interface OnPlayFinishListener {
    void onPlayFinish();
}
