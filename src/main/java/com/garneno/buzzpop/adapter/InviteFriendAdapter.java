package com.garneno.buzzpop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.ThumbnailLoader;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.CircleImageView;
import com.garneno.buzzpop.dataclass.FriendItemInfo;

import java.util.ArrayList;

public class InviteFriendAdapter extends BaseAdapter {
    private Context mContext = null;
    private LayoutInflater m_inflater;

    private LinearLayout m_llyListCell;
    private TextView m_tvNick;
    private CircleImageView m_ivAvatar;

    private ImageView m_ivCheck;

    private ArrayList<FriendItemInfo> m_arrFriendList;

    private final int LLY_LIST_CELL_WEIGHT = 115;   // weight

    private boolean m_bIsUploadFriendAdapter;

    public InviteFriendAdapter (Context con, ArrayList<FriendItemInfo> arrFriendList, boolean isUploadFriendAdapter) {
        mContext = con;
        m_arrFriendList = arrFriendList;
        m_inflater = (LayoutInflater)con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        m_bIsUploadFriendAdapter = isUploadFriendAdapter;
    }

    @Override
    public int getCount() {
        return m_arrFriendList.size();
    }

    @Override
    public Object getItem(int position) {
        return m_arrFriendList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = m_inflater.inflate(R.layout.listcell_linearlayout_invitefriend, parent, false);
        }

        inflateWidgets(convertView);
        setDataToView(position);
        return convertView;
    }

    private void inflateWidgets(View v) {
        m_llyListCell = (LinearLayout)v.findViewById(R.id.lly_invitefriend_listcell);
        m_tvNick = (TextView)v.findViewById(R.id.tv_invitefriend_listcell_name);
        m_ivAvatar = (CircleImageView)v.findViewById(R.id.civ_invitefriend_listcell_image);
        m_ivCheck = (ImageView)v.findViewById(R.id.iv_invitefriend_listcell_check);

        procSetTextSize();
    }

    private void procSetTextSize() {
        Util.setFontSize(m_tvNick, 6.0f);
    }

    public void procSetCheck(ImageView iv, boolean check) {
        if (check) {
            iv.setImageResource(R.drawable.invitefriend_checked);
        } else {
            iv.setImageResource(R.drawable.invitefriend_unchecked);
        }
    }

    private void setDataToView(int position) {
        procSetCheck(m_ivCheck, m_arrFriendList.get(position).checked);

        m_llyListCell.setTag(position);
        m_llyListCell.setOnClickListener(mOnClickListener);

        LinearLayout.LayoutParams llyListCellParams = (LinearLayout.LayoutParams)m_llyListCell.getLayoutParams();
        llyListCellParams.height = Constant.SCREENHEIGHT * LLY_LIST_CELL_WEIGHT / 1136;
        m_llyListCell.setLayoutParams(llyListCellParams);

        m_tvNick.setText(m_arrFriendList.get(position).name);

        String w_strAvatarUrl = m_arrFriendList.get(position).avatar_url.trim();
        if (!w_strAvatarUrl.equals("")) {
            ThumbnailLoader objThumbnailLoader = new ThumbnailLoader(mContext, false);
            objThumbnailLoader.loadThumbnail(w_strAvatarUrl, m_ivAvatar);
        } else {
            m_ivAvatar.setImageResource(R.drawable.photo);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if(v.getTag() != null) {

                int position = Integer.parseInt(v.getTag().toString());

                m_arrFriendList.get(position).checked = !m_arrFriendList.get(position).checked;
                notifyDataSetChanged();


            }
        }
    };
}
