package com.garneno.emojicon;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.garneno.buzzpop.common.Constant;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the emoji codes of a message text ("/s" and three digits, "/s001" to "/s675") as their
 * drawables. The code characters stay in the text, so getText().toString() still gives what is
 * sent.
 */
final class EmojiconSpans
{
	private static final Pattern EMOJICON_CODE = Pattern.compile(
			Pattern.quote(Constant.EMOJICON_PREFIX) + "(\\d{" + (Constant.EMOJICON_LENGTH - Constant.EMOJICON_PREFIX.length()) + "})");

	private EmojiconSpans() {
	}

	/**
	 * Replaces the image spans of the text with one per emoji code, each size x size pixels; a size
	 * of 0 or less means the view's line height.
	 */
	static void apply(TextView view, Spannable text, int size) {
		if (size <= 0)
			size = view.getLineHeight();
		// Old spans go first, so edits and size changes never leave stale or stacked images.
		for (ImageSpan w_span : text.getSpans(0, text.length(), ImageSpan.class))
			text.removeSpan(w_span);

		Matcher w_matcher = EMOJICON_CODE.matcher(text);
		while (w_matcher.find()) {
			int w_nNo = Integer.parseInt(w_matcher.group(1));
			// Numbers outside 1..EMOJICON_COUNT, such as "/s000", stay as plain text.
			if (w_nNo < 1 || w_nNo > Constant.EMOJICON_COUNT)
				continue;
			// The emoji drawables have consecutive ids from emojicon_001.
			Drawable w_drawable = view.getResources().getDrawable(Constant.FIRST_EMOJICON_ID + w_nNo - 1);
			w_drawable.setBounds(0, 0, size, size);
			text.setSpan(new ImageSpan(w_drawable, ImageSpan.ALIGN_BOTTOM), w_matcher.start(), w_matcher.end(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}
}
