package com.garneno.buzzpop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.MessageMainActivity;
import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.SharedPreferencesMgr;
import com.garneno.buzzpop.common.ThumbnailLoader;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.CircleImageView;
import com.garneno.buzzpop.dataclass.ChatItemInfo;

import java.util.ArrayList;

public class MessageMainAdapter extends BaseAdapter {
    private LayoutInflater m_inflater;
    private LinearLayout m_llyListCell;
    private TextView m_tvNick;
    private TextView m_tvTime;
    private TextView m_tvChatCnt;
    private CircleImageView m_ivAvatar;
    private final int LLY_LIST_CELL_H_WEIGHT = 115; // weight
    private final int LLY_LIST_CELL_W_WEIGHT = 800; // weight

    private ArrayList<ChatItemInfo> m_arrChatRoomItemList;

    private MessageMainActivity mActivity;


    private SharedPreferencesMgr m_prefMgr;

    public MessageMainAdapter(Context con, ArrayList<ChatItemInfo> arrChatItemInfo) {
        mActivity = (MessageMainActivity) con;
        m_inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_arrChatRoomItemList = arrChatItemInfo;

        m_prefMgr = null;
        m_prefMgr = new SharedPreferencesMgr(con);
    }

    @Override
    public int getCount() {
        return m_arrChatRoomItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.listcell_linearlayout_message, parent, false);
        }

        inflateWidgets(convertView);
        setDataToView(position);
        return convertView;
    }

    private void inflateWidgets(View v) {
        m_llyListCell = (LinearLayout) v.findViewById(R.id.lly_message_listcell);
        m_tvNick = (TextView) v.findViewById(R.id.tv_message_listcell_name);
        m_tvTime = (TextView) v.findViewById(R.id.tv_message_listcell_time);
        m_ivAvatar = (CircleImageView) v.findViewById(R.id.civ_message_listcell_avatar);
        m_tvChatCnt = (TextView) v.findViewById(R.id.tv_home_message_listcell_message_cnt);
        m_ivAvatar.setClickable(false);

        procSetTextSize();
    }

    private void procSetTextSize() {
        Util.setFontSize(m_tvNick, 6.0f);
        Util.setFontSize(m_tvTime, 6.0f);
        Util.setFontSize(m_tvChatCnt, 5.0f);
    }

    private void setDataToView(int position) {
        AbsListView.LayoutParams llyListCellParams = (AbsListView.LayoutParams) m_llyListCell.getLayoutParams();
        llyListCellParams.height = Constant.SCREENHEIGHT * LLY_LIST_CELL_H_WEIGHT / 1136;
        llyListCellParams.width = Constant.SCREENWIDTH * LLY_LIST_CELL_W_WEIGHT / 640;
        m_llyListCell.setLayoutParams(llyListCellParams);

        m_llyListCell.setTag(position);

        m_tvNick.setText(getChatroomMemberNames(position));

        m_tvTime.setText(stringFromTimeStamp(m_arrChatRoomItemList.get(position).last_msg_time));

        int w_nNewMeassageCount = 0;
        try {
            w_nNewMeassageCount = m_prefMgr.getIntData("NEWMSG_" + m_arrChatRoomItemList.get(position).cr_id, 0);
        }
        catch (Exception e) {

        }
        if (w_nNewMeassageCount < 1) {
            m_tvChatCnt.setVisibility(View.INVISIBLE);
        } else {
            m_tvChatCnt.setVisibility(View.VISIBLE);
            if (w_nNewMeassageCount > 9) {
                m_tvChatCnt.setText("9 +");
            } else {
                m_tvChatCnt.setText(String.valueOf(w_nNewMeassageCount));
            }
        }

        String w_strAvatarUrl = m_arrChatRoomItemList.get(position).ChatroomMemberList.get(0).mem_avatar_url.trim();

        if (!w_strAvatarUrl.equals("")) {
            ThumbnailLoader objThumbnailLoader = new ThumbnailLoader(mActivity, false);
            objThumbnailLoader.loadThumbnail(w_strAvatarUrl, m_ivAvatar);
        } else {
            m_ivAvatar.setImageResource(R.drawable.photo);
        }
    }

    private String getChatroomMemberNames(int position) {
        String w_strNames = "";

        for (int i = 0; i < m_arrChatRoomItemList.get(position).ChatroomMemberList.size(); i++) {
            if (i > 0) {
                w_strNames += ", ";
            }
            w_strNames += m_arrChatRoomItemList.get(position).ChatroomMemberList.get(i).mem_name;
        }
        return w_strNames;
    }

    private String stringFromTimeStamp(String timestamp) {
        String result = "";
        if (Util.isToday(timestamp, mActivity.procGetCurServerUTCTime())) {
            result = Util.stringFromTimeStamp(timestamp, "HH:mm");
        } else if (Util.isYesterday(timestamp, mActivity.procGetCurServerUTCTime())) {
            result = mActivity.getString(R.string.MESSENGER_YESTERDAY);
        } else {
            String[] w_arrDayIds = mActivity.getResources().getStringArray(R.array.weekday_names);
            int w_nIndexOfWeek = 0;
            w_nIndexOfWeek = Util.isSameWeekFromTimeStamp(timestamp, mActivity.procGetCurServerUTCTime());
            if (w_nIndexOfWeek > 0 && w_nIndexOfWeek <= w_arrDayIds.length) {
                result = w_arrDayIds[w_nIndexOfWeek - 1];
            } else {
                result = Util.stringFromTimeStamp(timestamp, "yyyy/MM/dd HH:mm");
            }
        }

        return result;
    }
}
