/*
 * Plain holder for one chat message. Its text fields start empty, deltetime starts at 0 and bitmap
 * starts null. finish_send and disappear start true, while online_message starts false.
 */
package com.garneno.buzzpop.dataclass;

import android.graphics.Bitmap;

// Message information
public class MessageItemInfo {
    public String id = "";
    public String name = "";
    public String body  = "";
    public String created  = "";
    public String type  = "";
    public String info  = "";
    public String send_or_recv  = "";
    public String user_hid  = "";
    public String avatar_url  = "";
    public String upload_status  = "";
    public String font_sz  = "";
    public int deltetime  = 0;
    public Bitmap bitmap  = null;
    public boolean finish_send = true;
    public boolean disappear = true;
    public boolean online_message = false;
}
