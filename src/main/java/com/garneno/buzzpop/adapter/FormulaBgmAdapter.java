/*
 * Shows background-music tracks with a name, length and checked state in each row. Names come from
 * the formulabgm_names string array, checked states from the boolean array passed in, and lengths
 * are read from mp3 files in the BGM directory named after each track. getView inflates or reuses
 * a row, inflateWidgets stores its child views in fields, and setDataToView fills them for that
 * position.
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

import com.garneno.buzzpop.AudioFormulaBGMActivity;
import com.garneno.buzzpop.R;
import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.Util;

import java.io.File;

/**
 * It is the adapter class for FormulaBGM list.
 *
 */
public class FormulaBgmAdapter extends BaseAdapter {
	
	/**
	 * The constructor casts its Context to this type, so only an AudioFormulaBGMActivity can
	 * create this adapter.
	 */
	private AudioFormulaBGMActivity mContext;
	/**
	 * Kept by reference and never changed here. The caller toggles it, and the new states show
	 * when the list redraws.
	 */
	private boolean[] m_arrCheck;
	private LayoutInflater m_inflater;
	
	private LinearLayout m_llyListCell;
	private TextView m_tvBGMName;
	private TextView m_tvDuration;
	private ImageView m_ivCheck;
	/**
	 * Row height as a share of a 1136-unit screen height; the width comes from the layout.
	 */
	private final int FINAL_LIST_CELL_WEIGHT = 115;
	
	
	/**
	 * Array for Formula BGM names
	 */
	private String[] m_arrNames;
	
	/**
	 * Initializes the Formula BGM Adapter.
	 * @param con
	 * @param arrCheck
	 */
	public FormulaBgmAdapter(Context con, boolean[] arrCheck) {
		mContext = (AudioFormulaBGMActivity) con;
		m_arrCheck = arrCheck;
		m_inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Indexed by the same position as m_arrCheck, so it must have at least as many entries as
		// there are check flags.
		m_arrNames = con.getResources().getStringArray(R.array.formulabgm_names);
	}


	@Override
	public int getCount() {
		// A null check array gives an empty list instead of an exception.
		return m_arrCheck == null ? 0 : m_arrCheck.length;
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
		
		if (convertView == null){
            convertView = m_inflater.inflate(R.layout.listcell_linearlayout_formula_bgm, parent,false); 
                     
		}

		inflateWidgets(convertView, position);
		
		setDataToView(position);
		
		return convertView;
	}

	private void inflateWidgets(View convertView, int postion) {
		
		m_llyListCell = (LinearLayout)convertView.findViewById(R.id.lly_formula_bgm_listcell);
		m_tvBGMName = (TextView)convertView.findViewById(R.id.tv_formula_bgm_listcell_name);
		m_tvDuration = (TextView)convertView.findViewById(R.id.tv_formula_bgm_listcell_time);
		m_ivCheck = (ImageView)convertView.findViewById(R.id.iv_formula_bgm_listcell_check);
		
		procSetTextSize();
		
	}

	private void procSetTextSize() {
		
		Util.setFontSize(m_tvBGMName, 6);
		Util.setFontSize(m_tvDuration, 5);
		
	}
	
	/**
	 * It processes for set data to Views.
	 * @param position
	 */
	private void setDataToView(int position) {
		
		//Set the height of ListCell Layout
		AbsListView.LayoutParams llyListCellParams = (AbsListView.LayoutParams)m_llyListCell.getLayoutParams();
		// For a 1280 px high screen: 1280*115/1136 = 129 px, using integer division.
		llyListCellParams.height = Constant.SCREENHEIGHT*FINAL_LIST_CELL_WEIGHT/1136;
		m_llyListCell.setLayoutParams(llyListCellParams);
		
		//Shows the checked or unchecked state.
		if (m_arrCheck[position]) {
			m_ivCheck.setImageResource(R.drawable.formula_bgm_checked);
		} else {
			m_ivCheck.setImageResource(R.drawable.formula_bgm_unchecked);
		}
		
		m_tvBGMName.setText(m_arrNames[position]);
		
		// The file path is the BGM directory, a separator, the display name and ".mp3". For
		// example, a name "Song" gives "<directory>/Song.mp3", so file names must match the
		// resource names exactly.
		String w_strSelBgmPath = Constant.FILE_BGM_SOUND_DIRECTORY + File.separator + m_arrNames[position] + ".mp3";
		
		//Shows the duration of the BGM file in seconds.
		m_tvDuration.setText(Util.getDuration(w_strSelBgmPath) + mContext.getString(R.string.SECORND));
	}

	

}
