package com.garneno.buzzpop.customize;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the back key pressed while the soft keyboard is up, which the activity
 * never sees because the IME consumes it to close itself.
 */
public class BackEventEditText extends EditText
{
	public interface EditTextImeBackListener {
		void onImeBack(BackEventEditText ctrl, String text);
	}

	private EditTextImeBackListener m_listenerImeBack;

	public BackEventEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		m_listenerImeBack = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the key-up is reported, so one back press gives one call.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && m_listenerImeBack != null)
			m_listenerImeBack.onImeBack(this, getText().toString());
		// The event still goes to the superclass, so the keyboard closes as usual.
		return super.onKeyPreIme(keyCode, event);
	}
}
