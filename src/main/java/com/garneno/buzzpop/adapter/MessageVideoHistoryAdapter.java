package com.garneno.buzzpop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.MessageVideoHistoryActivity;
import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.ThumbnailLoader;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.dataclass.VideoItemInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MessageVideoHistoryAdapter extends BaseAdapter {
    private LayoutInflater m_inflater;

    private TextView m_tvVideoInfo;
    private ImageView m_ivThumbnail;
    private LinearLayout m_llyListCell;
    private ArrayList<VideoItemInfo> m_arrVideoInfoList;
    private ThumbnailLoader m_objThumbnailLoader;

    private ImageView m_ivCheck;

    private MessageVideoHistoryActivity mContext;

    private final int FINAL_LIST_CELL_H_WEIGHT = 115;

    public MessageVideoHistoryAdapter(Context con, ArrayList<VideoItemInfo> arrVideoInfoList) {
        mContext = (MessageVideoHistoryActivity) con;
        m_arrVideoInfoList = arrVideoInfoList;
        m_inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.listcell_linearlayout_messagevideohistory, parent, false);
        }

        inflateWidgets(convertView);
        String time = stringFromTimeStamp(m_arrVideoInfoList.get(position).time);
        String pvs = m_arrVideoInfoList.get(position).pvs;
        String thumb_rul = m_arrVideoInfoList.get(position).thumb_url;
        setDataToView(time, pvs, thumb_rul, position);
        return convertView;
    }

    private void inflateWidgets(View v) {
        m_llyListCell = (LinearLayout) v.findViewById(R.id.lly_messagevideohistory_listcell);
        m_tvVideoInfo = (TextView) v.findViewById(R.id.tv_messagevideohistory_listcell_info);
        m_ivThumbnail = (ImageView) v.findViewById(R.id.iv_messagevideohistory_listcell_image);
        m_ivCheck = (ImageView) v.findViewById(R.id.iv_messagevideohistory_listcell_check);

        procSetTextSize();
    }

    private void procSetTextSize() {
        Util.setFontSize(m_tvVideoInfo, 6.0f);
    }

    private void setDataToView(String time, String pvs, String thumb_url, int position) {
        LinearLayout.LayoutParams llyListCellParams = (LinearLayout.LayoutParams) m_llyListCell.getLayoutParams();
        llyListCellParams.height = Constant.SCREENHEIGHT * FINAL_LIST_CELL_H_WEIGHT / 1136;
        m_llyListCell.setLayoutParams(llyListCellParams);

		/* set thumbnail image */
        m_ivThumbnail.setAdjustViewBounds(true);
        if (!thumb_url.trim().equals("")) {
            m_objThumbnailLoader.loadThumbnail(thumb_url.trim(), m_ivThumbnail);
        } else {
            m_ivThumbnail.setImageResource(R.drawable.default_photo);
        }

		/* set video info */
        String w_strVideoInfo;
        w_strVideoInfo = time + "/" + mContext.getString(R.string.PLAY_COUNT) + " " + pvs;
        m_tvVideoInfo.setText(w_strVideoInfo);

		/* set check mark */
        if (m_arrVideoInfoList.get(position).checked == true) {
            m_ivCheck.setImageResource(R.drawable.invitefriend_checked);
        } else {
            m_ivCheck.setImageResource(R.drawable.invitefriend_unchecked);
        }

        m_ivCheck.setTag(position);
        m_ivCheck.setOnClickListener(m_listenerCheck);
    }

    private String stringFromTimeStamp(String timestamp) {
        SimpleDateFormat w_sdfTime = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date date = new Date(Long.parseLong(timestamp) * 1000 - 7 * 3600000);
        return w_sdfTime.format(date);
    }

    private View.OnClickListener m_listenerCheck = new View.OnClickListener() {
        public void onClick(View view) {
            int position = Integer.valueOf(view.getTag().toString());

            for (int i = 0; i < m_arrVideoInfoList.size(); i++) {
                m_arrVideoInfoList.get(i).checked = false;
            }
            m_arrVideoInfoList.get(position).checked = true;

            notifyDataSetChanged();
        }
    };
}
