/*
 * Callback that receives a response result as one string.
 */
package com.garneno.buzzpop.listener;

public interface OnParseResponseListener {
    void onParseResponse(String result);
}
