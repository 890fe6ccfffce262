/*
 * Builds the panel in code: the constructor turns each code point from Emoji.FIRST_EMOJI to
 * Emoji.LAST_EMOJI into a string, shows them in an auto-fitting grid and adds a delete button
 * below it. Both click handlers read the listener field at click time, so setListener may be
 * called after construction; until then clicks do nothing.
 */
package com.cysavik.CysaVik.emoji;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Emoji panel shown instead of the keyboard: a grid of emoji and a delete key. The choice is
 * reported to the listener as the emoji's text.
 */
public class EmojiView extends LinearLayout {

	public interface Listener {
		void onBackspace();

		void onEmojiSelected(String emojiCode);
	}

	private Listener listener;

	public EmojiView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);

		final ArrayList<String> codes = new ArrayList<String>();
		// The range is inclusive, 0x1F600 to 0x1F64F, giving 80 strings; each code point lies
		// above the BMP, so Character.toChars returns a surrogate pair and each string has length
		// 2.
		for (int codePoint = Emoji.FIRST_EMOJI; codePoint <= Emoji.LAST_EMOJI; codePoint++) {
			codes.add(new String(Character.toChars(codePoint)));
		}

		// 48 dp converted to pixels for this display, e.g. 96 px at density 2.0; it sets both the
		// column width and each cell's height.
		final int cellSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
		GridView grid = new GridView(context);
		grid.setColumnWidth(cellSize);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		// Resource id 0 is passed because getView builds its own TextView and never inflates a
		// layout.
		grid.setAdapter(new ArrayAdapter<String>(context, 0, codes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled cell keeps its styling; only new cells are styled, while the text is
				// reset on every call.
				TextView cell = (TextView) convertView;
				if (cell == null) {
					cell = new TextView(getContext());
					cell.setGravity(Gravity.CENTER);
					cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
					cell.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
				}
				cell.setText(getItem(position));
				return cell;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onEmojiSelected(codes.get(position));
				}
			}
		});
		// Height 0 with weight 1 lets the grid fill whatever height the button leaves.
		addView(grid, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		Button backspace = new Button(context);
		backspace.setText("\u232B");
		backspace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onBackspace();
				}
			}
		});
		addView(backspace, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}
}
