package com.cysavik.CysaVik.emoji;

import android.text.Spannable;
import android.text.SpannableString;

/**
 * Emoji travel inside the texts as their Unicode characters, and the platform's emoji font draws
 * them. replaceEmoji prepares a text for display: a Spannable (an EditText's Editable) is left in
 * place, any other text is wrapped in a Spannable.
 */
public class Emoji {

	/** Characters offered by the emoji panel: the Unicode emoticons block. */
	static final int FIRST_EMOJI = 0x1F600;
	/**
	 * The bounds are inclusive, so the panel holds 80 emoji, 0x1F600 to 0x1F64F.
	 */
	static final int LAST_EMOJI = 0x1F64F;

	public static CharSequence replaceEmoji(CharSequence text) {
		// Null becomes an empty string, never null.
		if (text == null) {
			return "";
		}
		// A Spannable is returned as the same object, so spans on an Editable stay in place.
		if (text instanceof Spannable) {
			return text;
		}
		return new SpannableString(text);
	}
}
