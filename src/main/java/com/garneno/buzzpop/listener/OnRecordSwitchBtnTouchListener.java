/*
 * Callback that receives one boolean telling whether the record state is processing.
 */
package com.garneno.buzzpop.listener;

public interface OnRecordSwitchBtnTouchListener {
    void onProcessRecordState(boolean process);
}
