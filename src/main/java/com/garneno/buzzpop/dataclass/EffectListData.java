/*
 * Keeps the shared effect list and downloaded-effect list, and offers static helpers over
 * downloaded entries. Each helper finds an entry and builds its folder as
 * FILE_NEW_EFFECT_DIRECTORY plus the entry's eff_id. It joins that folder with the file name
 * Util.getFileName returns for thumb1, thumb2, video and video_alpha. The index-based helpers
 * throw IndexOutOfBoundsException for an index outside downloadedEffectList, so callers must check
 * the index first. Thumbnail lookup by id splits ids at 20000 between bundled default thumbnails
 * and downloaded ones.
 */
package com.garneno.buzzpop.dataclass;

import android.text.TextUtils;

import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.Util;

import java.io.File;
import java.util.ArrayList;

public class EffectListData {
    private static EffectListData effectListData = null;

    public ArrayList<EffectItemInfo> effectList = new ArrayList<>();
    /**
     * Every helper below resolves entries from this list, by position or by eff_id; its order
     * defines the indexes callers pass.
     */
    public ArrayList<DownloadedEffectItemInfo> downloadedEffectList = new ArrayList<>(); // the list of downloaded effects

    public static EffectListData getInstance() {
        if (effectListData == null) {
            effectListData = new EffectListData();
        }
        return effectListData;
    }

    public static boolean isExistDownloadedEffectFiles(int downloadedEffectIndex)
    {
        boolean w_bRet = true;
        DownloadedEffectItemInfo w_downloadedEffectListInfo = getInstance().downloadedEffectList.get(downloadedEffectIndex);
        String w_strEffectFolderPath = Constant.FILE_NEW_EFFECT_DIRECTORY + File.separator + w_downloadedEffectListInfo.eff_id;
        String w_strThumb1FileName = Util.getFileName(w_downloadedEffectListInfo.thumb1);
        String w_strThumb2FileName = Util.getFileName(w_downloadedEffectListInfo.thumb2);
        String w_strVideoFileName = Util.getFileName(w_downloadedEffectListInfo.video);
        String w_strVideoAlphaFileName = Util.getFileName(w_downloadedEffectListInfo.video_alpha);
        // True only when all four files exist; the || chain stops at the first missing file.
        if(false == new File(w_strEffectFolderPath + File.separator + w_strThumb1FileName).exists() ||
                false == new File(w_strEffectFolderPath + File.separator + w_strThumb2FileName).exists() ||
                false == new File(w_strEffectFolderPath + File.separator + w_strVideoFileName).exists() ||
                false == new File(w_strEffectFolderPath + File.separator + w_strVideoAlphaFileName).exists())
        {
            w_bRet = false;
        }
        return w_bRet;
    }

    public static boolean procDeleteDownloadedEffectFiles(int downloadedEffectIndex)
    {
        DownloadedEffectItemInfo w_downloadedEffectListInfo = getInstance().downloadedEffectList.get(downloadedEffectIndex);
        String w_strEffectFolderPath = Constant.FILE_NEW_EFFECT_DIRECTORY + File.separator + w_downloadedEffectListInfo.eff_id;
        String w_strThumb1FileName = Util.getFileName(w_downloadedEffectListInfo.thumb1);
        String w_strThumb2FileName = Util.getFileName(w_downloadedEffectListInfo.thumb2);
        String w_strVideoFileName = Util.getFileName(w_downloadedEffectListInfo.video);
        String w_strVideoAlphaFileName = Util.getFileName(w_downloadedEffectListInfo.video_alpha);
        // The files go first because File.delete removes a directory only when it is empty; the
        // folder delete at the end depends on this order.
        new File(w_strEffectFolderPath + File.separator + w_strThumb1FileName).delete();
        new File(w_strEffectFolderPath + File.separator + w_strThumb2FileName).delete();
        new File(w_strEffectFolderPath + File.separator + w_strVideoFileName).delete();
        new File(w_strEffectFolderPath + File.separator + w_strVideoAlphaFileName).delete();
        new File(w_strEffectFolderPath).delete();  // remove effect directory
        // The result is always true and carries no delete status.
        return true;
    }

    public static boolean canReadDownloadedEffectFiles(int downloadedEffectIndex)
    {
        boolean w_bRet = true;
        DownloadedEffectItemInfo w_downloadedEffectListInfo = getInstance().downloadedEffectList.get(downloadedEffectIndex);
        String w_strEffectFolderPath = Constant.FILE_NEW_EFFECT_DIRECTORY + File.separator + w_downloadedEffectListInfo.eff_id;
        String w_strThumb1FileName = Util.getFileName(w_downloadedEffectListInfo.thumb1);
        String w_strThumb2FileName = Util.getFileName(w_downloadedEffectListInfo.thumb2);
        String w_strVideoFileName = Util.getFileName(w_downloadedEffectListInfo.video);
        String w_strVideoAlphaFileName = Util.getFileName(w_downloadedEffectListInfo.video_alpha);
        // Uses the same four paths as the existence check, but canRead also fails for a file that
        // exists without read permission, so this is the stricter test.
        if(false == new File(w_strEffectFolderPath + File.separator + w_strThumb1FileName).canRead() ||
                false == new File(w_strEffectFolderPath + File.separator + w_strThumb2FileName).canRead() ||
                false == new File(w_strEffectFolderPath + File.separator + w_strVideoFileName).canRead() ||
                false == new File(w_strEffectFolderPath + File.separator + w_strVideoAlphaFileName).canRead())
        {
            w_bRet = false;
        }
        return w_bRet;
    }

    /**
     * Linear search for the first entry whose eff_id equals effectID; TextUtils.equals treats two
     * nulls as equal. Returns an empty string when nothing matches, so callers get no path rather
     * than an error.
     */
    private static String procGetThumbFilePath(String effectID)
    {
        String w_strFilePath = "";
        for(int i = 0; i < getInstance().downloadedEffectList.size(); i++)
        {
            DownloadedEffectItemInfo w_downloadedEffectListInfo = getInstance().downloadedEffectList.get(i);
            if(TextUtils.equals(w_downloadedEffectListInfo.eff_id, effectID))
            {
                String w_strEffectFolderPath = Constant.FILE_NEW_EFFECT_DIRECTORY + File.separator + w_downloadedEffectListInfo.eff_id;
                String w_strThumb1FileName = Util.getFileName(w_downloadedEffectListInfo.thumb1);
                w_strFilePath = w_strEffectFolderPath + File.separator + w_strThumb1FileName;
                break;
            }
        }
        return w_strFilePath;
    }

    public static String procGetEffectThumbImagePath(String effectID)
    {
        String w_strImagePath = "";
        // Throws NumberFormatException if effectID is not a decimal integer, including when it is
        // null or empty.
        int w_nEffectID = Integer.parseInt(effectID);
        if(w_nEffectID >= 20000) //default effects
        {
            // For example, id 20003 gives index 3 into FINAL_EFFECT_THUMB_FILENAMES; an id past
            // that array's end throws ArrayIndexOutOfBoundsException.
            int w_nDefaultEffectIndex = w_nEffectID - 20000;
            w_strImagePath = Constant.EFFECT_DEFAULT_THUMB_DIRECTORY
                    + File.separator + Constant.FINAL_EFFECT_THUMB_FILENAMES[w_nDefaultEffectIndex];
        }
        else
        {
            // Ids below 20000, such as 150, are searched among downloaded effects and yield that
            // entry's thumb1 path or an empty string.
            w_strImagePath = procGetThumbFilePath(effectID);
        }
        return w_strImagePath;
    }
}
