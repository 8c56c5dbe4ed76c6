/*
 * Fills a list of past videos, one row per VideoItemInfo, with a thumbnail and a line of formatted
 * time plus play count. Rows are reused when the list passes back a view; inflateWidgets points
 * the shared widget fields at that row before setDataToView sizes it from the screen dimensions
 * and fills it. One ThumbnailLoader, made in the constructor, serves every row.
 */
package com.garneno.buzzpop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.R;
import com.garneno.buzzpop.VideoHistoryActivity;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.ThumbnailLoader;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.dataclass.VideoItemInfo;

import java.util.ArrayList;

public class VideoHistoryAdapter extends BaseAdapter {

    /**
     * Kept as the concrete activity so the click listener can call procGotoTheHistoryUpload on it.
     */
    private VideoHistoryActivity mContext;
    private LayoutInflater m_inflater;

    private ArrayList<VideoItemInfo> m_arrVideoInfoList;

    /**
     * These fields point at whichever row is being bound and are reassigned on each getView call.
     */
    private LinearLayout m_llyListCell;
    private ImageView m_ivThumbnail;
    private TextView m_tvVideoInfo;

    private ThumbnailLoader m_objThumbnailLoader;

    /**
     * Row size on a 640x1136 reference, scaled by integer division to the real screen.
     */
    private final int FINAL_LIST_CELL_H_WEIGHT = 115;
    private final int FINAL_LIST_CELL_W_WEIGHT = 800;

    public VideoHistoryAdapter(Context con, ArrayList<VideoItemInfo> arrVideoInfoList)
    {
        super();

        mContext = (VideoHistoryActivity) con;
        m_arrVideoInfoList = arrVideoInfoList;

        m_inflater = (LayoutInflater)con.getSystemService(con.LAYOUT_INFLATER_SERVICE);

        if (m_objThumbnailLoader == null) {
            m_objThumbnailLoader = new ThumbnailLoader(mContext, true);
        }
    }

    @Override
    public int getCount() {
        return m_arrVideoInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row already has the layout, so only the widget lookups and data are redone.
        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.listcell_linearlayout_videohistory, parent, false);
        }

        inflateWidgets(convertView, position);

        // The raw timestamp is formatted here before reaching setDataToView.
        String time = Util.stringFromTimeStamp(m_arrVideoInfoList.get(position).time, "yyyy/MM/dd HH:mm");
        String pvs = m_arrVideoInfoList.get(position).pvs;
        String thumb_rul = m_arrVideoInfoList.get(position).thumb_url;

        setDataToView(time, pvs, thumb_rul);

        return convertView;
    }

    private void inflateWidgets(View convertView, int position) {
        m_llyListCell = (LinearLayout) convertView.findViewById(R.id.lly_videohistory_listcell);

        m_tvVideoInfo = (TextView) convertView.findViewById(R.id.tv_videohistory_listcell_videoinfo);
        m_ivThumbnail = (ImageView) convertView.findViewById(R.id.iv_videohistory_listcell_video);

        procSetTextSize();
    }

    private void procSetTextSize() {
        Util.setFontSize(m_tvVideoInfo, 6);
    }

    private void setDataToView(String time, String pvs, String thumb_url) {
        AbsListView.LayoutParams llyListCellParams = (AbsListView.LayoutParams)m_llyListCell.getLayoutParams();
        // For example, 1080 * 800 / 640 = 1350 pixels wide and 1920 * 115 / 1136 = 194 pixels
        // high.
        llyListCellParams.width = Constant.SCREENWIDTH * FINAL_LIST_CELL_W_WEIGHT / 640;
        llyListCellParams.height = Constant.SCREENHEIGHT * FINAL_LIST_CELL_H_WEIGHT / 1136;

        m_llyListCell.setLayoutParams(llyListCellParams);

        m_ivThumbnail.setAdjustViewBounds(true);

        // The URL is trimmed before loading, and a blank one shows the default photo.
        if (!thumb_url.trim().equals("")) {
            m_objThumbnailLoader.loadThumbnail(thumb_url.trim(), m_ivThumbnail);
        }
        else {
            m_ivThumbnail.setImageResource(R.drawable.default_photo);
        }

        // Reads as the time, a slash, the play-count label, a space and the pvs value.
        String w_strVideoInfo = time + "/" + mContext.getString(R.string.PLAY_COUNT) + " " + pvs;
        m_tvVideoInfo.setText(w_strVideoInfo);
    }

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Expects the clicked view's tag to hold its row position as text that parses to an
            // int.
            int position = Integer.valueOf(view.getTag().toString());
            mContext.procGotoTheHistoryUpload(position);
        }
    };
}
