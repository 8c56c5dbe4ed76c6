/*
 * Plain holder for one effect entry; index starts at -1 and added starts false.
 */
package com.garneno.buzzpop.dataclass;

public class EffectItemInfo {
    public String id = "";
    public String name = "";
    public String thumb_url = "";
    public String status  = "";
    public int index  = -1;
    public boolean added  = false;
}
