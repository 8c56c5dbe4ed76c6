/*
 * Lists blocked friends, showing a name and an avatar in each row. getView reuses or inflates a
 * row view, inflateWidgets stores its child views in fields, and setDataToView sizes the row from
 * the screen and fills it from the list. The widget fields always refer to the row currently being
 * bound, so the two helpers must run in that order within one getView call.
 */
package com.garneno.buzzpop.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.ThumbnailLoader;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.customize.CircleImageView;
import com.garneno.buzzpop.dataclass.FriendBlockItemInfo;

import java.util.ArrayList;

public class BlockListAdapter extends BaseAdapter{
	
	private LinearLayout m_llyListCell;
	private TextView m_tvName;
	private TextView m_tvTime;
	
	private CircleImageView m_ivAvatar;
	
	/**
	 * The row height is taken as this share of a 1136-unit screen height.
	 */
	private final int LLY_LIST_DATA_WEIGHT = 115;
	/**
	 * Used both as the row's LinearLayout weight sum and as a width share of a 640-unit screen
	 * width.
	 */
	private final int LLY_LIST_DATA_WEIGHTSUM = 960;
	
    private Context mContext; 
	private LayoutInflater m_inflater;		
	/**
	 * The caller's list is kept by reference, so items the caller adds or removes show after the
	 * list is redrawn.
	 */
	private ArrayList<FriendBlockItemInfo> m_arrFriendBlockList;

	public BlockListAdapter(Context con, ArrayList<FriendBlockItemInfo> arrFriendBlockList){
		mContext = con; 
		m_inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    m_arrFriendBlockList = arrFriendBlockList;
	}

	@Override
	public int getCount() {
		return m_arrFriendBlockList.size();
	}

	@Override
	public Object getItem(int position) {
		// Callers get the constant 0 for every position; rows read FriendBlockItemInfo from the
		// list directly in setDataToView.
		return 0;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null){
            convertView = m_inflater.inflate(R.layout.listcell_linearlayout_message, parent,false);
		}
		
		inflateWidgets(convertView);
		
		setDataToView(position);
		
		return convertView;
	}
	
	private void inflateWidgets(View convertView) {
	
		m_llyListCell = (LinearLayout)convertView.findViewById(R.id.lly_message_listcell);
		m_tvName = (TextView) convertView.findViewById(R.id.tv_message_listcell_name);
		m_tvTime = (TextView) convertView.findViewById(R.id.tv_message_listcell_time);
		m_ivAvatar = (CircleImageView) convertView.findViewById(R.id.civ_message_listcell_avatar);
		View tv = convertView.findViewById(R.id.tv_home_message_listcell_message_cnt);
		// The shared message-cell layout has a count badge that this list always hides.
		tv.setVisibility(View.INVISIBLE);
		
		procSetTextSize();
	}

	private void procSetTextSize() {
		
		Util.setFontSize(m_tvName, 6);
		Util.setFontSize(m_tvTime, 6);
		
	}
	
	private void setDataToView(int paramPosition) {
		
		AbsListView.LayoutParams llyListCellParams = (AbsListView.LayoutParams)m_llyListCell.getLayoutParams();
		// For a 720x1280 screen the height is 1280*115/1136 = 129 px after integer division, and
		// the width is 720*960/640 = 1080 px.
		llyListCellParams.height = Constant.SCREENHEIGHT*LLY_LIST_DATA_WEIGHT/1136;
		llyListCellParams.width = Constant.SCREENWIDTH*LLY_LIST_DATA_WEIGHTSUM/640;
		m_llyListCell.setWeightSum(LLY_LIST_DATA_WEIGHTSUM);
		m_llyListCell.setLayoutParams(llyListCellParams);
		
		m_tvName.setText(m_arrFriendBlockList.get(paramPosition).name);
		
		// The URL is trimmed before the check, so a blank or whitespace-only URL falls back to the
		// default photo.
		if (!m_arrFriendBlockList.get(paramPosition).avatar_url.trim().equals("")) {
			
			ThumbnailLoader objThumbnailLoader = 
					new ThumbnailLoader(mContext, false);
			objThumbnailLoader.loadThumbnail(m_arrFriendBlockList.get(paramPosition).avatar_url, m_ivAvatar);
		} else {
		
			m_ivAvatar.setImageResource(R.drawable.photo);
		}

	}

}
