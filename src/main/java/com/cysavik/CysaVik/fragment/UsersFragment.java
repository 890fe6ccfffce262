/*
 * Lists the contacts for a new chat through the C2WFragmentList base: getAdapterInstance filters
 * and sorts the contacts, and UsersListAdapter draws each row, wiring the avatar to
 * getInfoListener and the row and its action button to getActionListener. The ad component found
 * in onCreateView is paused in onPause and resumed by callPubliSdk; exceptions from it are
 * reported and not rethrown. isAvatar and the listener factories are protected, so a subclass can
 * change what a row shows and what a tap opens.
 */
package com.cysavik.CysaVik.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.DetailActivity;
import com.cysavik.CysaVik.GroupActivity;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.C2WBean;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.ui.C2WFragmentList;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.emoji.Emoji;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.utils.ImageUtils;
import com.cysavik.c2wsdk.ext.CysaVikComponent;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The app users the user can chat with ("new chat"): a tap on a row opens the chat, a tap on the
 * avatar opens the contact's details. Rows of a Contacto with code "-1" are letter headers.
 */
public class UsersFragment extends C2WFragmentList {

	/**
	 * Replaced each time getAdapterInstance builds a new adapter.
	 */
	protected UsersListAdapter myListAdapter;
	private CysaVikComponent component;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// findViewById returns null when the layout has no such view, and then onPause and
		// callPubliSdk skip the component.
		component = (CysaVikComponent) view.findViewById(R.id.cysavikComponent);
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (component != null) {
			try {
				component.onPauseExternalSDK();
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
			}
		}
	}

	/** Resumes the ads of the screen with the given ad screen id. */
	protected void callPubliSdk(int screen) {
		if (component != null) {
			try {
				component.onResumeExternalSDK(screen);
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
			}
		}
	}

	@Override
	protected C2WListAdapter getAdapterInstance() {
		// Only the users that can be written to: bidirectional and visible
		ArrayList<Contacto> lCont = new ArrayList<Contacto>();
		for (Contacto contacto : ChadApplication.INSTANCE.getContactos()) {
			// Both flags are ints tested against 0, so any non-zero value counts as set.
			if (contacto.getBidirectional() != 0 && contacto.getContactVisible() != 0) {
				lCont.add(contacto);
			}
		}
		// Uses Contacto's natural order; the sorted list is then copied into a C2WBean list
		// because that is the element type the adapter takes.
		Collections.sort(lCont);
		ArrayList<C2WBean> data = new ArrayList<C2WBean>();
		data.addAll(lCont);
		myListAdapter = new UsersListAdapter(getActivity(), R.layout.fragment_users_row_layout, data);
		return myListAdapter;
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_users_layout;
	}

	@Override
	public int getFragmentTitle() {
		return R.string.lbl_nuevo_chat;
	}

	/**
	 * Chooses per row between showing the avatar with the app status and hiding it with the phone
	 * number on the status line.
	 */
	protected boolean isAvatar() {
		return true;
	}

	/** Opens the contact's details. */
	protected View.OnClickListener getInfoListener(final Contacto c) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentIndividual = new Intent(getActivity(), GroupActivity.class);
				// NO_HISTORY keeps the details screen off the back stack once the user leaves it;
				// "phone" and "telefonoActual" both carry the same number.
				intentIndividual.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intentIndividual.putExtra("individual", true);
				intentIndividual.putExtra("personId", c.getPersonId());
				intentIndividual.putExtra("codigo", c.getCodigo());
				intentIndividual.putExtra("phone", c.getTelefono());
				intentIndividual.putExtra("telefonoActual", c.getTelefono());
				startActivity(intentIndividual);
			}
		};
	}

	/** Opens the chat with the user. */
	protected View.OnClickListener getActionListener(final Contacto c) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), DetailActivity.class);
				intent.putExtra("codigo", c.getCodigo());
				startActivity(intent);
			}
		};
	}

	protected class UsersListAdapter extends C2WListAdapter {

		private final LayoutInflater inflater;

		public UsersListAdapter(Context context, int textViewResourceId, ArrayList<C2WBean> objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			// A convert view without a holder tag is inflated afresh rather than cast, so only
			// rows built here are reused.
			if (rowView == null || rowView.getTag() == null) {
				rowView = inflater.inflate(R.layout.fragment_users_row_layout, parent, false);
				holder = new ViewHolder();
				holder.header = (TextView) rowView.findViewById(R.id.text_header);
				holder.row = rowView.findViewById(R.id.btn_info_layout);
				holder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
				holder.name = (TextView) rowView.findViewById(R.id.text_contact);
				holder.status = (TextView) rowView.findViewById(R.id.text_status);
				holder.typePhone = (TextView) rowView.findViewById(R.id.text_type_phone);
				holder.action = rowView.findViewById(R.id.btn_action);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			Contacto contacto = (Contacto) getItem(position);
			// A Contacto with code "-1" is the header of the names starting with its letter
			boolean isHeader = "-1".equals(contacto.getCodigo());
			// Visibility is set on every bind because a recycled view may have been a header or a
			// contact row before.
			holder.header.setVisibility(isHeader ? View.VISIBLE : View.GONE);
			holder.row.setVisibility(isHeader ? View.GONE : View.VISIBLE);
			if (isHeader) {
				holder.header.setText(contacto.getNombre());
				// Returning early leaves the hidden contact part with its old texts and listeners,
				// which cannot be seen or tapped while it is gone.
				return rowView;
			}

			holder.name.setText(Emoji.replaceEmoji(contacto.getNombre()));
			// Without avatars the phone number is shown as is, without going through
			// Emoji.replaceEmoji.
			holder.status.setText(isAvatar() ? Emoji.replaceEmoji(contacto.getEstadoApp()) : contacto.getTelefono());
			holder.typePhone.setText(contacto.getPhoneLabel());
			if (isAvatar()) {
				holder.avatar.setVisibility(View.VISIBLE);
				ImageUtils.displayImage(contacto, holder.avatar);
				// Listeners are created on every bind so a recycled row opens the contact it now
				// shows, not the one it held before.
				holder.avatar.setOnClickListener(getInfoListener(contacto));
			} else {
				holder.avatar.setVisibility(View.GONE);
			}
			holder.row.setOnClickListener(getActionListener(contacto));
			// The row and the action button open the same chat.
			holder.action.setOnClickListener(getActionListener(contacto));
			return rowView;
		}

		/**
		 * Keeps the row's views found once at inflation, so rebinding a recycled row skips
		 * findViewById.
		 */
		class ViewHolder {
			TextView header;
			View row;
			ImageView avatar;
			TextView name;
			TextView status;
			TextView typePhone;
			View action;
		}
	}
}
