/*
 * Lazily builds and caches, in the public static DATA list, 19 pages of Emojicon objects made from
 * consecutive resource ids.
 */
package com.garneno.emojicon.emoji;

import java.util.ArrayList;

public class EmojiconData {
    public static ArrayList<Emojicon[]> DATA;

    public static ArrayList<Emojicon[]> getData() {
        if (DATA == null) {
            DATA = new ArrayList<Emojicon[]>();
            for (int i = 0; i < 19; i++) {
                // Pages 0 to 17 hold 36 each and the last holds 27, so 18*36+27 = 675 in all, and
                // page 18 starts at offset 648.
                int len = (i < (18)) ? 36 : 27;
                Emojicon[] emojis = new Emojicon[len];
                for (int j = 0; j < len; j++) {
                    // emoji drawables have consecutive resource ids, 36 per page
                    emojis[j] = Emojicon.fromResource(2130837607 + (i*36)+j);
                }
                DATA.add(emojis);
            }
        }
        return DATA;
    }
}
