/*
 * Plain holder for a downloaded effect's id, name, two thumbnails and two videos.
 */
package com.garneno.buzzpop.dataclass;

public class DownloadedEffectItemInfo {
    public String eff_id = "";
    public String name = "";
    public String thumb1 = "";
    public String thumb2 = "";
    public String video = "";
    public String video_alpha = "";
}
