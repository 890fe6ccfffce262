/*
 * Lists the device contacts as a users list with avatars off, adding one header entry per initial
 * letter. The first resume loads contacts through ContactsRefreshTask; later resumes reuse them
 * and only call callPubliSdk(2). The refresh menu reloads contacts, and new_group opens
 * GroupActivity with the "new" extra set.
 */
package com.cysavik.CysaVik.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.GroupActivity;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.C2WBean;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.manager.ContactManager;
import com.cysavik.CysaVik.utils.C2WAsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class ContactsFragment extends UsersFragment {
	protected boolean showAvatar = false;
	private Collection<Contacto> contactos;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		((SherlockFragmentActivity) getActivity()).getSupportMenuInflater().inflate(R.menu.contacts, menu);
		initSearchView(menu);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		ChadApplication.INSTANCE.sendAnalyticsTracker("/Contactos");
		
		// A null contactos means nothing has been loaded yet, so the background load runs;
		// otherwise the existing list is kept.
		if(contactos == null)
			execute(new ContactsRefreshTask(this, null));
		else
			callPubliSdk(2);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		return super.onContextItemSelected(item);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
		switch(item.getItemId()){
			case R.id.search:
				getSherlockActivity().onSearchRequested();
				break;
			case R.id.refresh:
				execute(new ContactsRefreshTask(this, null));
				break;
			case R.id.new_group:
				Intent intentGroup = new Intent(getActivity(), GroupActivity.class);
				intentGroup.putExtra("new", true);
				startActivity(intentGroup);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public int getFragmentTitle() {
		return R.string.com_fusiontic_contactos;
	}
	
	@Override
	protected boolean isAvatar() {
		return false;
	}
	
	@Override
	protected View.OnClickListener getInfoListener(final Contacto c) {		
		return super.getInfoListener(c);
	}
	
	@Override
	protected View.OnClickListener getActionListener(Contacto c) {	
		// The action listener is the parent's info listener, so both actions on a row behave the
		// same.
		return super.getInfoListener(c);
	}
	
	@Override
	protected C2WListAdapter getAdapterInstance() {
		
		ArrayList<Contacto> lCont = new ArrayList<Contacto>();
		// Before the first load this gives an empty list, and the adapter shows no rows.
		if(this.contactos!=null)
			lCont.addAll(this.contactos);

		// Add one header entry per initial letter
		ArrayList<Contacto> lContTmp = new ArrayList<Contacto>();
		// The loop walks a copy because it adds header entries to lCont, and adding to the list
		// being iterated would throw ConcurrentModificationException.
		lContTmp.addAll(lCont);
		HashMap<String, String> letterHeaders = new HashMap<String, String>(); 			
		for (Contacto contacto : lContTmp) {
			// Each name must be non-empty for substring(0, 1). Names "ana" and "Alberto" both give
			// "A", so only one "A" header (id "-1") is added.
			String s = contacto.getNombre().substring(0, 1).toUpperCase();
			if (!letterHeaders.containsKey(s)) {
				letterHeaders.put(s, s);
				Contacto h = new Contacto("-1");
				h.setNombre(s);
				lCont.add(h);
			}
		}		
		
		// Where headers land among contacts is set by Contacto's compareTo.
		Collections.sort(lCont);
		ArrayList<C2WBean> data = new ArrayList<C2WBean>();
		data.addAll(lCont);
		myListAdapter = new UsersListAdapter(getActivity(), R.layout.fragment_users_row_layout, data);
		return myListAdapter;
	}
	
	class ContactsRefreshTask extends C2WAsyncTask{

		public ContactsRefreshTask(Fragment fragment, View button) {
			super(fragment, button);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Runs off the UI thread and replaces the whole collection; onResume and
			// getAdapterInstance read it later.
			contactos = ContactManager.getListContact(getContentResolver());			
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				super.onPostExecute(result);
				
				// After loading, the adapter is restarted and callPubliSdk(2) is called, as
				// onResume does when contacts are already present.
				restartAdapter();				
				callPubliSdk(2);
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(e);
			}
		}

	}
}
