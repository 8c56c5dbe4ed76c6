/*
 * Callback with two no-argument methods, onSaveUnchange and onClose, for the implementer to
 * handle.
 */
package com.garneno.buzzpop.listener;

public interface OnSaveUnchangeListener {
    void onSaveUnchange();
    void onClose();
}
