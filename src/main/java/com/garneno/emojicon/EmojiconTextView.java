package com.garneno.emojicon;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.garneno.buzzpop.common.Constant;
import com.garneno.buzzpop.common.Util;

/**
 * Message bubble text that shows emoji codes as images sized to the line height.
 */
public class EmojiconTextView extends TextView
{
	public EmojiconTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// The builder gives a Spannable the spans can go on without changing the caller's text.
		// Null shows as empty.
		SpannableStringBuilder w_builder = new SpannableStringBuilder(text == null ? "" : text);
		EmojiconSpans.apply(this, w_builder, 0);
		super.setText(w_builder, type);
	}

	/**
	 * Applies message font index 0..3 (Constant.MSG_FONT_SIZES, the sender's font_sz minus one)
	 * and resizes the emoji of the current text to the new line height.
	 */
	public void setFontIndex(int index) {
		// An index outside 0..3 throws ArrayIndexOutOfBoundsException.
		Util.setFontSize(this, Constant.MSG_FONT_SIZES[index]);
		// Setting the text again rebuilds the spans at the new line height.
		setText(getText());
	}
}
