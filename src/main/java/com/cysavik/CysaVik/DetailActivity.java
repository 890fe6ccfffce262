package com.cysavik.CysaVik;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.actionbarsherlock.view.Menu;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.fragment.ChadDetailFragment;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.c2wsdk.sdk.C2WSDK;

public class DetailActivity extends C2WActivity {
	/** Indica si ya se ha creado alguna vez la actividad para luego volver a comprobar las CPDs */
	private boolean mainCreated = false;
	private ChadDetailFragment fragment;

	public DetailActivity() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		// Set this as the detail activity
		ChadApplication.INSTANCE.setDetailActivity(this);
		
		
		setFragment(getIntent().getExtras());
	}

	/** Sustituye el fragment actual por otro nuevo
	 * @param bundleExtras argumentos del nuevo fragment
	 */
	public void replaceFragment(Bundle bundleExtras) {
		setFragment(bundleExtras);
	}

	/** Obtiene la instancia del fragment actual
	 * @return fragment actual
	 */
	public ChadDetailFragment getFragment() {
		return this.fragment;
	}

	/** Crea una nueva instancia del fragment y lo sustituye por el actual
	 * @param bundleExtras argumentos del nuevo fragment
	 */
	private void setFragment(Bundle bundleExtras) {
		// Creamos un fragment nuevo y lo ponemos en el contenedor
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Each call builds a fresh fragment and replaces whatever is in the container, so
		// getFragment always returns the latest one.
		this.fragment = new ChadDetailFragment();

		// Without extras the fragment gets no arguments at all.
		if (bundleExtras != null) {
			this.fragment.setArguments(bundleExtras);
		}
		fragmentTransaction.replace(R.id.container, this.fragment);
		fragmentTransaction.commit();
	}

	@Override
	protected void onResume() {
		// Registered before super.onResume so the application already points at this activity
		// while the superclass resumes.
		if (ChadApplication.INSTANCE != null) {
			ChadApplication.INSTANCE.setCurrentActivity(this);
		}
		super.onResume();

		// The first resume follows onCreate, so CPDs are only rechecked when the activity comes
		// back to the foreground later, not on its first display.
		if (DetailActivity.this.mainCreated) {
			C2WSDK.checkValidateCPDs();
		}
		DetailActivity.this.mainCreated = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The menu key opens the options menu
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openOptionsMenu();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		try {
			
			boolean makeSuper = true;
			// The fragment can veto leaving the screen by returning false from checkOnBackPressed.
			if (this.fragment != null) {
				makeSuper = this.fragment.checkOnBackPressed();
			}
			
			// The detail activity and conversation code are cleared only when the screen is really
			// being left, so they stay set if the fragment consumes the back press.
			if (makeSuper) {
				if (ChadApplication.INSTANCE != null) {
					// Set this to null so we can know we're out this activity
					ChadApplication.INSTANCE.setDetailActivity(null);
	
					// Clean activity code
					ChadApplication.INSTANCE.setCodigoConv(null);
				}
	
				super.onBackPressed();
			}
			
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(e);
		}
	}
}
