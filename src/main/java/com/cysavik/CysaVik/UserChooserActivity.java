/*
 * Builds one list of contacts and group conversations from the application's in-memory data and
 * tracks the choice as a sorted set of codes. In single choice mode a tap returns at once; in
 * multiple choice mode taps toggle codes and the OK menu item returns them. The set survives
 * recreation through the saved state, and both return paths put it, in sorted order, under
 * "items". Codes chosen beforehand stay in the set, and in the result, even when no row shows
 * them.
 */
package com.cysavik.CysaVik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.cysavik.CysaVik.base.entity.C2WBean;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeSet;

/**
 * Lets the user choose app users (page type ShareActivity.PAGES_TYPE_USERS) and groups
 * (PAGES_TYPE_GROUPS) from one list. Extras: "items" (codes chosen beforehand), "title",
 * "pagesMultipleChoice" and "pagesTypes". The result carries the whole choice as "items".
 */
public class UserChooserActivity extends C2WActivity {

	/**
	 * A TreeSet keeps each code once and hands them back in string order, not in list order.
	 */
	private final TreeSet<String> selected = new TreeSet<String>();
	private boolean multipleChoice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		setContentView(list);

		Intent intent = getIntent();
		// Multiple choice is the default when the extra is absent.
		multipleChoice = intent.getBooleanExtra(ShareActivity.PAGES_MULTIPLE_CHOICE, true);
		// The saved state wins over the intent extra, so toggles made before a recreation are
		// kept.
		String[] items = savedInstanceState != null ? savedInstanceState.getStringArray("items") : intent.getStringArrayExtra("items");
		if (items != null) {
			Collections.addAll(selected, items);
		}
		if (intent.getCharSequenceExtra("title") != null) {
			getSupportActionBar().setTitle(intent.getCharSequenceExtra("title"));
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		int[] types = intent.getIntArrayExtra(ShareActivity.PAGES_TYPES);
		ArrayList<C2WBean> data = new ArrayList<C2WBean>();
		// With no types extra only users are listed; groups appear only when their page type is
		// asked for.
		if (types == null || hasType(types, ShareActivity.PAGES_TYPE_USERS)) {
			ArrayList<Contacto> users = new ArrayList<Contacto>();
			for (Contacto contacto : ChadApplication.INSTANCE.getContactos()) {
				// Only users that can be written to: bidirectional and visible
				if (contacto.getBidirectional() != 0 && contacto.getContactVisible() != 0) {
					users.add(contacto);
				}
			}
			// Contacts sort by name ignoring case, then by id; groups by latest message first.
			// Users always come before groups in the list.
			Collections.sort(users);
			data.addAll(users);
		}
		if (types != null && hasType(types, ShareActivity.PAGES_TYPE_GROUPS)) {
			ArrayList<Conversacion> groups = new ArrayList<Conversacion>();
			for (Conversacion conv : ChadApplication.INSTANCE.getHshConv().values()) {
				if (conv.getTipo() == Conversacion.TIPO.GRUPO) {
					groups.add(conv);
				}
			}
			Collections.sort(groups);
			data.addAll(groups);
		}

		final ChooserAdapter adapter = new ChooserAdapter(this, R.layout.fragment_user_chooser_row, data);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getCodigo picks the code by class: a Conversacion gives its own code, any other
				// item is cast to Contacto.
				String codigo = getCodigo(adapter.getItem(position));
				if (!multipleChoice) {
					selected.clear();
					selected.add(codigo);
					returnChoice();
				} else {
					// remove reports whether the code was there, so one call both tests and
					// toggles: from {a}, tapping b gives {a, b}, then tapping a gives {b}.
					if (!selected.remove(codigo)) {
						selected.add(codigo);
					}
					// Redraws the rows so each checkbox matches the updated set.
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same key the restore path in onCreate reads.
		outState.putStringArray("items", selected.toArray(new String[selected.size()]));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.user_chooser, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.ok:
			returnChoice();
			return true;
		case android.R.id.home:
			// Up cancels and drops the choice; only OK or a single-choice tap returns it.
			setResult(Activity.RESULT_CANCELED);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void returnChoice() {
		Intent result = new Intent();
		// An empty choice is still returned with RESULT_OK, as an empty array.
		result.putExtra("items", selected.toArray(new String[selected.size()]));
		setResult(Activity.RESULT_OK, result);
		finish();
	}

	/**
	 * Linear search over the requested page types.
	 */
	private static boolean hasType(int[] types, int type) {
		for (int t : types) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the two bean kinds added in onCreate reach this method.
	 */
	private static String getCodigo(C2WBean item) {
		return item instanceof Conversacion ? ((Conversacion) item).getCodigo() : ((Contacto) item).getCodigo();
	}

	private class ChooserAdapter extends C2WListAdapter {

		private final LayoutInflater inflater;

		public ChooserAdapter(Context context, int textViewResourceId, ArrayList<C2WBean> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// Rows are reused; each branch below sets the text or visibility of every view it
			// uses, so nothing from a previous item stays in a reused row.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.fragment_user_chooser_row, parent, false);
			}
			TextView contact = (TextView) rowView.findViewById(R.id.text_contact);
			TextView status = (TextView) rowView.findViewById(R.id.text_status);
			TextView typePhone = (TextView) rowView.findViewById(R.id.text_type_phone);
			ImageView avatar = (ImageView) rowView.findViewById(R.id.avatar);
			CheckBox check = (CheckBox) rowView.findViewById(R.id.check_choose);

			C2WBean item = getItem(position);
			if (item instanceof Conversacion) {
				Conversacion conv = (Conversacion) item;
				contact.setText(conv.getAsunto());
				status.setVisibility(View.GONE);
				typePhone.setVisibility(View.GONE);
				ImageUtils.displayImage(conv, avatar);
			} else {
				Contacto contacto = (Contacto) item;
				contact.setText(contacto.getNombre());
				status.setText(contacto.getEstadoApp());
				typePhone.setText(contacto.getPhoneLabel());
				status.setVisibility(View.VISIBLE);
				typePhone.setVisibility(View.VISIBLE);
				ImageUtils.displayImage(contacto, avatar);
			}
			// The row handles the taps; the box only shows the choice
			check.setVisibility(multipleChoice ? View.VISIBLE : View.INVISIBLE);
			check.setClickable(false);
			check.setFocusable(false);
			// The checked state is recomputed from the set on every bind, since reused boxes keep
			// their old state.
			check.setChecked(selected.contains(getCodigo(item)));
			return rowView;
		}
	}
}
