/*
 * Shows a single-user fragment or a group fragment, chosen from the intent extras, and guards the
 * back key for groups. onCreate picks the fragment, setInitialFragment gives it a copy of the
 * extras and records it as current, and onBackPressed reads that record to decide whether leaving
 * is allowed.
 */
package com.cysavik.CysaVik;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.fragment.GroupFragment;
import com.cysavik.CysaVik.fragment.UserInfoFragment;
import com.cysavik.CysaVik.manager.ConnectorManager;

public class GroupActivity extends C2WActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);

		Fragment fragment;
		Bundle bundle = new Bundle();
		if (getIntent().getExtras() != null) {
			bundle.putAll(getIntent().getExtras());
		}

		// Si creamos el fragment para un solo usuario
		if (bundle != null && bundle.containsKey("individual")) {
			// Chosen when the extras hold the "individual" key, whatever its value.
			fragment = new UserInfoFragment();

		} else {
			fragment = new GroupFragment();
		}

		setInitialFragment(fragment);
	}

	/**
	 * Establece el fragment inicial con los extras del intent como argumentos
	 * @param fragment el fragment a mostrar
	 */
	protected void setInitialFragment(Fragment fragment) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		if (getIntent() != null && getIntent().getExtras() != null) {
			Bundle bundle = new Bundle();
			bundle.putAll(getIntent().getExtras());

			fragment.setArguments(bundle);
			// The fragment keeps its own copy of the extras, so removing "codigo" only affects
			// later reads of the intent.
			getIntent().removeExtra("codigo");
		}

		fragmentTransaction.replace(R.id.group_fragment, fragment);
		fragmentTransaction.commit();

		// onBackPressed relies on this record.
		setCurrFragmentInstance(fragment);
	}

	@Override
	public void onBackPressed() {
		try {
			// The exact class is compared, so a GroupFragment subclass skips the change check.
			if (getCurrFragmentInstance() != null && getCurrFragmentInstance().getClass().equals(GroupFragment.class)) {

				if (!((GroupFragment) getCurrFragmentInstance()).isCreation()) {
					// For an existing group, leaving happens only when checkChangesInGroup returns
					// false.
					if (!((GroupFragment) getCurrFragmentInstance()).checkChangesInGroup()) {
						super.onBackPressed();
					}
				} else {
					super.onBackPressed();
				}

			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(e, false);
		}
	}

}
