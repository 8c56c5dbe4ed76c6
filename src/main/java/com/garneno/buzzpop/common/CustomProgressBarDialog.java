/*
 * Shows a blocking progress layout in a transparent, untitled dialog that back presses and outside
 * taps cannot close, so the code that shows it must also dismiss it.
 */
package com.garneno.buzzpop.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.LinearLayout;

import com.garneno.buzzpop.R;

public class CustomProgressBarDialog extends Dialog {

	LinearLayout m_llyDlg;
	
	public CustomProgressBarDialog(Context context) {
		super(context);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
		setContentView(R.layout.dialog_progressbar);
		setCancelable(false);
		procInitial();
	}

	/**
	 * It initials the controls.
	 */
	private void procInitial() {
		m_llyDlg = (LinearLayout) findViewById(R.id.lly_progressdlg_dlg);

		LinearLayout.LayoutParams dlgParams = (LinearLayout.LayoutParams) m_llyDlg
				.getLayoutParams();
		// Both sides use Constant.SCREENHEIGHT, giving a square panel.
		dlgParams.width = Constant.SCREENHEIGHT;
		dlgParams.height = Constant.SCREENHEIGHT;
		m_llyDlg.setLayoutParams(dlgParams);
	}
	/**
	 * Empty override so back presses are ignored, matching setCancelable(false).
	 */
	@Override
	public void onBackPressed() {}
}
