package com.cysavik.CysaVik.base.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.cysavik.CysaVik.base.entity.C2WBean;

import java.util.ArrayList;

/**
 * Base adapter of the app's lists. Every subclass draws its own rows in getView, so the resource
 * id given here is only kept by ArrayAdapter.
 */
public class C2WListAdapter extends ArrayAdapter<C2WBean> {

	public C2WListAdapter(Context context, int textViewResourceId, ArrayList<C2WBean> objects) {
		super(context, textViewResourceId, objects);
	}
}
