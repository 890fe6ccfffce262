package com.cysavik.CysaVik.base.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.C2WBean;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.Conversacion;

import java.util.ArrayList;

/**
 * Base adapter of the app's lists. Every subclass draws its own rows in getView, so the resource
 * id given here is only kept by ArrayAdapter. Its filter (the lists' search) keeps the rows whose
 * name contains the text searched: the name of a contact, the subject of a group, the contact's
 * name for a private chat.
 */
public class C2WListAdapter extends ArrayAdapter<C2WBean> {

	/** Every row, filtered or not */
	private final ArrayList<C2WBean> all;

	public C2WListAdapter(Context context, int textViewResourceId, ArrayList<C2WBean> objects) {
		super(context, textViewResourceId, objects);
		// ArrayAdapter works on objects itself, and the filter empties and refills it; this copy
		// keeps every row.
		all = new ArrayList<C2WBean>(objects);
	}

	@Override
	public void add(C2WBean object) {
		// Rows go to both lists so they survive the next filter; while filtered, an added row
		// shows even if it does not match.
		super.add(object);
		all.add(object);
	}

	@Override
	public void remove(C2WBean object) {
		super.remove(object);
		all.remove(object);
	}

	@Override
	public void clear() {
		super.clear();
		all.clear();
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Trimmed and case-insensitive; null or empty text keeps every row.
				String text = constraint == null ? "" : constraint.toString().trim().toLowerCase();
				ArrayList<C2WBean> found = new ArrayList<C2WBean>();
				// Runs on the filter's worker thread and walks a snapshot of all.
				for (C2WBean bean : new ArrayList<C2WBean>(all)) {
					if (text.length() == 0 || getSearchText(bean).toLowerCase().contains(text)) {
						found.add(bean);
					}
				}
				FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Avoids one notification per row; notifyDataSetChanged sends a single one and
				// turns notify-on-change back on.
				setNotifyOnChange(false);
				// The super calls change only the rows shown, leaving all untouched.
				C2WListAdapter.super.clear();
				for (C2WBean bean : (ArrayList<C2WBean>) results.values) {
					C2WListAdapter.super.add(bean);
				}
				notifyDataSetChanged();
			}
		};
	}

	private static String getSearchText(C2WBean bean) {
		String text = null;
		if (bean instanceof Contacto) {
			text = ((Contacto) bean).getNombre();
		} else if (bean instanceof Conversacion) {
			Conversacion conv = (Conversacion) bean;
			text = conv.getAsunto();
			Contacto contacto = ChadApplication.INSTANCE.getContacto(conv.getCodigo());
			// A private chat matches by its contact's name, or by its subject when the contact is
			// unknown.
			if (conv.getTipo() == Conversacion.TIPO.PRIVADO && contacto != null) {
				text = contacto.getNombre();
			}
		} else if (bean != null) {
			text = bean.toString();
		}
		return text == null ? "" : text;
	}
}
