package com.garneno.emojicon;

import android.content.Context;
import android.util.AttributeSet;

import com.garneno.buzzpop.customize.BackEventEditText;

/**
 * Message input that shows emoji codes as images while typing, and reports the IME back key like
 * BackEventEditText.
 */
public class EmojiconEditText extends BackEventEditText
{
	// Emoji size in pixels; 0 until set means the line height.
	private int m_nEmojiconSize;

	public EmojiconEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the emoji size and resizes the emoji already in the text. 0 or less means the line
	 * height.
	 */
	public void setEmojiconSize(int pixels) {
		m_nEmojiconSize = pixels;
		EmojiconSpans.apply(this, getText(), m_nEmojiconSize);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Also runs from the TextView constructor, before the Editable exists.
		if (getText() != null)
			EmojiconSpans.apply(this, getText(), m_nEmojiconSize);
	}
}
