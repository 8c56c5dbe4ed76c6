/*
 * Callback with a single no-argument method, invoked when recording finishes.
 */
package com.garneno.buzzpop.listener;

public interface OnRecordFinishListener {
    void onRecordFinish();
}
