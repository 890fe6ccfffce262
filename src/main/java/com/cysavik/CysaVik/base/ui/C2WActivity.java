package com.cysavik.CysaVik.base.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.manager.ConnectorManager;

/**
 * Base activity of the app: a loading indicator for the running tasks, alerts, the fragment shown
 * in the section container, and the application's bookkeeping of the screen in front (banners,
 * connection sleep).
 */
public class C2WActivity extends SherlockFragmentActivity {

	private Fragment currFragmentInstance;
	private ProgressDialog loading;

	@Override
	protected void onResume() {
		super.onResume();
		ChadApplication.INSTANCE.setCurrentActivity(this);
		ChadApplication.INSTANCE.isInApp(true);
		// While a screen is in front the connection must stay up
		ChadApplication.setCanSleep(false);
		ChadApplication.prepareWakeUp();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared only while it still points here, so it never drops a screen that has already
		// taken its place.
		if (ChadApplication.INSTANCE.getCurrentActivity() == this) {
			ChadApplication.INSTANCE.setCurrentActivity(null);
		}
		ChadApplication.INSTANCE.isInApp(false);
		// The next screen clears it again in its onResume; if none comes the connection sleeps
		ChadApplication.setCanSleep(true);
		ChadApplication.prepareSleepOff();
	}

	@Override
	protected void onDestroy() {
		// A dialog left open when its activity is destroyed leaks its window, so it is closed
		// first.
		if (loading != null && loading.isShowing()) {
			loading.dismiss();
		}
		loading = null;
		super.onDestroy();
	}

	public void showLoading() {
		// Callable from any thread; the dialog is always built on the main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// At most one dialog, and none for a finishing activity. Calls are not counted:
				// one hideLoading closes it however many showLoading came before.
				if (isFinishing() || (loading != null && loading.isShowing())) {
					return;
				}
				loading = new ProgressDialog(C2WActivity.this);
				loading.setIndeterminate(true);
				loading.setCancelable(false);
				loading.show();
			}
		});
	}

	public void hideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// dismiss can throw once the window is gone; the error is reported, not raised,
				// and the field is cleared either way.
				try {
					if (loading != null && loading.isShowing()) {
						loading.dismiss();
					}
				} catch (Exception e) {
					ConnectorManager.notificarExcepcion(e, false);
				}
				loading = null;
			}
		});
	}

	public boolean isLoadingShowing() {
		return loading != null && loading.isShowing();
	}

	public void showAlert(final int stringRes) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A finishing activity cannot show a dialog, so the alert is dropped.
				if (isFinishing()) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(C2WActivity.this);
				builder.setTitle(R.string.app_name);
				builder.setMessage(stringRes);
				builder.setPositiveButton(R.string.com_fusiontic_ok, null);
				builder.setCancelable(true);
				builder.create().show();
			}
		});
	}

	/** Shows the fragment in the section container and adds it to the back stack. */
	public void setFragment(Fragment fragment) {
		setFragment(fragment, true);
	}

	public void setFragment(Fragment fragment, boolean addToBackStack) {
		setFragment(fragment, addToBackStack, true);
	}

	/**
	 * Replaces the fragment in the section container.
	 * @param addToBackStack true to come back to the current fragment with back
	 * @param animate true to open it with the fragment transition
	 */
	public void setFragment(Fragment fragment, boolean addToBackStack, boolean animate) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Replaces whatever the container holds; with the back stack, back brings it back.
		ft.replace(R.id.section_fragment, fragment);
		if (animate) {
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		}
		if (addToBackStack) {
			ft.addToBackStack(null);
		}
		// commit only schedules the change, so the fragment is recorded as current before it is
		// attached. It throws IllegalStateException once the activity has saved its state.
		ft.commit();
		setCurrFragmentInstance(fragment);
	}

	public Fragment getCurrFragmentInstance() {
		return currFragmentInstance;
	}

	public void setCurrFragmentInstance(Fragment currFragmentInstance) {
		this.currFragmentInstance = currFragmentInstance;
	}
}
