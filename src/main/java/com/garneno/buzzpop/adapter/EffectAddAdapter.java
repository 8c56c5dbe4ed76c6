/*
 * Lists effects that can be added, showing a number, thumbnail, name and add button in each row.
 * getView reuses or inflates a row, inflateWidgets stores its child views in fields, and
 * setDataToView sizes the row and fills it. Tapping an enabled add button sends the row position
 * back to the owning EffectAddActivity through procDownloadEffect. Because the widget fields are
 * overwritten for every row, they are valid only during the current getView call.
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

import com.garneno.buzzpop.EffectAddActivity;
import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.ThumbnailLoader;
import com.garneno.buzzpop.common.Util;
import com.garneno.buzzpop.dataclass.EffectItemInfo;

import java.util.ArrayList;

public class EffectAddAdapter extends BaseAdapter{
	
	/**
	 * The constructor casts its Context to this type, so the adapter can only be created by an
	 * EffectAddActivity; any other context throws ClassCastException.
	 */
	private EffectAddActivity mContext;
	private ArrayList<EffectItemInfo> m_arrEffectList;
	private LayoutInflater m_inflater;
	
	private LinearLayout m_llyListCell;
	private TextView m_tvNo;
	private TextView m_tvName;
	private ImageView m_ivThumb;
	private ImageView m_ivAdd;
	/**
	 * Height share of a 1136-unit screen height; the next field is the width share of a 640-unit
	 * screen width.
	 */
	private final int LLY_LIST_CELL_H_WEIGHT = 170;
	private final int LLY_LIST_CELL_W_WEIGHT = 800;
	
	public EffectAddAdapter(Context con, ArrayList<EffectItemInfo> arrEffectList) {
		mContext = (EffectAddActivity) con;
		m_arrEffectList = arrEffectList;
		m_inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
	}

	@Override
	public int getCount() {
		return m_arrEffectList.size();
	}

	@Override
	public Object getItem(int position) {
		return m_arrEffectList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null){
            convertView = m_inflater.inflate(R.layout.listcell_linearlayout_effectadd, parent,false);
		}
		inflateWidgets(convertView);
		
		setDataToView(position);
		
		return convertView;
	}

	private void inflateWidgets(View convertView) {
		
		m_llyListCell = (LinearLayout)convertView.findViewById(R.id.lly_effectadd_listcell);
		m_tvNo = (TextView)convertView.findViewById(R.id.tv_effectadd_listcell_no);
		m_tvName = (TextView)convertView.findViewById(R.id.tv_effectadd_listcell_title);
		m_ivThumb = (ImageView) convertView.findViewById(R.id.iv_effectadd_listcell_thumbnail);
		m_ivAdd = (ImageView) convertView.findViewById(R.id.iv_effectadd_listcell_add);
		
		procSetTextSize();
	}
	
	private void procSetTextSize() {
		
		Util.setFontSize(m_tvNo, 6);
		Util.setFontSize(m_tvName, 6);
		
	}
	
	private void setDataToView(int position) {
		AbsListView.LayoutParams llyListCellParams = (AbsListView.LayoutParams)m_llyListCell.getLayoutParams();
		// For a 720x1280 screen: 1280*170/1136 = 191 px high and 720*800/640 = 900 px wide, using
		// integer division.
		llyListCellParams.height = Constant.SCREENHEIGHT*LLY_LIST_CELL_H_WEIGHT/1136;
		llyListCellParams.width = Constant.SCREENWIDTH*LLY_LIST_CELL_W_WEIGHT/640;
		m_llyListCell.setLayoutParams(llyListCellParams);
		
		// The shown number is one-based. An item with index 0 shows "1", taken from the item's own
		// index rather than its list position.
		m_tvNo.setText(""+(m_arrEffectList.get(position).index+1));
		// An empty thumb_url shows the loading placeholder instead of starting a download.
		if (!m_arrEffectList.get(position).thumb_url.equals("")) {
		
			ThumbnailLoader objThumbnailLoader = 
					new ThumbnailLoader(mContext, true);
			objThumbnailLoader.loadThumbnail(m_arrEffectList.get(position).thumb_url, m_ivThumb);
		} else {
			m_ivThumb.setImageResource(R.drawable.aftereffect_effect_loading);
		}
		
		m_tvName.setText(m_arrEffectList.get(position).name);
		
		// Added effects show the added image and their button is disabled; the others show the add
		// image and stay enabled.
		if (m_arrEffectList.get(position).added) {
			m_ivAdd.setImageResource(R.drawable.effectadd_btn_added);
			Util.setEnableState(m_ivAdd, false);
			
		} else {
			m_ivAdd.setImageResource(R.drawable.effectadd_btn_add);
			Util.setEnableState(m_ivAdd, true);
		}
		
		// The position is stored on the button because one listener serves every row. The tag is
		// reset on each bind, so a reused row reports its current position.
		m_ivAdd.setTag(position);
		m_ivAdd.setOnClickListener(mOnClickListener);
	}
	
	private View.OnClickListener mOnClickListener =  new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				// The Integer tag goes through its string form, for example 3 becomes "3" and then
				// 3, and is passed on as the list position.
				int position = Integer.valueOf(v.getTag().toString());
				mContext.procDownloadEffect(position);
			}
		}
	};
}
