package com.cysavik.CysaVik.fragment.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Spinner of the app's forms: it shows its first item as the default value, and can show a
 * validation error the way an EditText does.
 */
public class SpinnerDefaultValue extends Spinner {

	public SpinnerDefaultValue(Context context) {
		super(context);
	}

	public SpinnerDefaultValue(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SpinnerDefaultValue(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the error on the text of the selected item; null clears it.
	 */
	public void setError(CharSequence error) {
		// This is null when nothing is selected yet. An item layout that is not a TextView drops
		// the error.
		View selected = getSelectedView();
		if (selected instanceof TextView) {
			((TextView) selected).setError(error);
		}
	}
}
