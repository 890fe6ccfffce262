/*
 * Base AsyncTask for UI work: subclasses supply doInBackground, and this class keeps the button
 * disabled from onPreExecute until onPostExecute. The loading indicator is shown and hidden
 * through the fragment's host activity. Failures in these UI steps are reported through
 * ConnectorManager instead of being thrown.
 */
package com.cysavik.CysaVik.utils;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.manager.ConnectorManager;

/**
 * AsyncTask that disables the given button and shows the activity's loading
 * indicator while running, and restores both when done.
 */
public abstract class C2WAsyncTask extends AsyncTask<Object, Object, Object> {

	private View button;
	/**
	 * Protected so subclasses can reach the host fragment; may be null, in which case no loading
	 * indicator is shown or hidden.
	 */
	protected Fragment fragment;

	public C2WAsyncTask(Fragment fragment, View button) {
		this.fragment = fragment;
		this.button = button;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		try {
			onPostExecute(result, true);
		}
		catch (Exception e) {
			ConnectorManager.notificarExcepcion(e);
		}
	}

	/**
	 * The button is always re-enabled; passing false for needHideLoading leaves the loading
	 * indicator visible.
	 */
	protected void onPostExecute(Object result, Boolean needHideLoading) {
		try {
			super.onPostExecute(result);
			enableButtonEvents(true);
			try {
				// The cast requires the host activity to be a C2WActivity; any other activity
				// throws, and the error is reported with the fragment's class name.
				if(fragment != null && fragment.getActivity() != null && needHideLoading)
					((C2WActivity)fragment.getActivity()).hideLoading();
			} catch (Throwable tr) {
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, tr, 
					(fragment != null ? fragment.getClass() : getClass()).toString());
			}
		}
		catch (Exception e) {
			ConnectorManager.notificarExcepcion(e);
		}
			
	}

	@Override
	protected void onPreExecute() {
		enableButtonEvents(false);
		try {
			if(fragment != null && fragment.getActivity() != null)
				((C2WActivity)fragment.getActivity()).showLoading();
		} catch (Throwable tr) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, tr, 
				(fragment != null ? fragment.getClass() : getClass()).toString());
		}
	}

	/**
	 * Toggles both enabled and clickable; a null button is ignored.
	 */
	private void enableButtonEvents(boolean b) {
		if(button != null){
			button.setEnabled(b);
			button.setClickable(b);
		}
	}
	
}
