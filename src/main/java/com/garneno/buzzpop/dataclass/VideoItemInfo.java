/*
 * Plain holder for one video's id, time, title, likes, pvs, thumbnail url and effect id, with a
 * checked flag that starts false.
 */
package com.garneno.buzzpop.dataclass;

// VideoItemInfo information
public class VideoItemInfo {

    public String v_hid = "";
    public String time = "";
    public String title = "";
    public String likes = "";
    public String pvs = "";
    public String thumb_url = "";
    public String effectId = "";
    public boolean checked = false;
}
