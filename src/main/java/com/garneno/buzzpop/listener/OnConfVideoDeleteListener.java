/*
 * Callback with a single no-argument method, invoked to confirm a video deletion.
 */
package com.garneno.buzzpop.listener;

public interface OnConfVideoDeleteListener {
    void onConfirmDelete();
}
