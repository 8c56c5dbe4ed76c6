/*
 * Callback with a single no-argument method, onMiceRecordFinish, for the implementer to handle.
 */
package com.garneno.buzzpop.listener;

public interface OnMicRecordFinishListener {
    void onMiceRecordFinish();
}
