/*
 * Callback that receives a new message's index, hid, text, creation time and type.
 */
package com.garneno.buzzpop.listener;

public interface OnNewMessageListener {
    void onNewMessage(String idx, String hid, String message, String created, String msg_type);
}
