/*
 * Plain holder for one effect's name, category, subcategory, resource url and use and pay flags,
 * all strings that start empty.
 */
package com.garneno.buzzpop.dataclass;

// Downloaded effect information
public class DownloadEffectInfo {
    public String effect_name = "";
    public String effect_category = "";
    public String effect_subcategory = "";
    public String effect_resource_url = "";
    public String effect_use_flag = "";
    public String effect_pay_flag = "";

    /**
     * Sets every field to null, not to an empty string, so any read after this call must handle
     * null.
     */
    public void releaseUserData()
    {
        effect_name = null;
        effect_category = null;
        effect_subcategory = null;
        effect_resource_url = null;
        effect_use_flag = null;
        effect_pay_flag = null;
    }
}
