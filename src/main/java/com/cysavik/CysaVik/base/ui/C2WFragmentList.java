package com.cysavik.CysaVik.base.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;

/**
 * Base of the app's screens. The layout given by getLayout is inflated into {@link #view}; it must
 * hold a ListView with id android:id/list, as every ListFragment layout does. The list adapter is
 * built by getAdapterInstance (it may be null for screens without a list) once the view exists,
 * or earlier when a subclass calls restartAdapter itself.
 */
public abstract class C2WFragmentList extends SherlockListFragment {

	protected View view;
	protected C2WListAdapter adapter;
	protected SharedPreferences prefs;

	/** @return the list adapter of the screen, or null */
	protected abstract C2WListAdapter getAdapterInstance();

	protected abstract int getLayout();

	/** @return string resource of the action bar title, or 0 to leave the title as it is */
	public abstract int getFragmentTitle();

	/** Hook run before the layout is inflated, with the arguments and the activity available. */
	protected void init() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses can use prefs from onCreate on.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Subclasses add their menus without asking for them
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs on every view creation, also when the screen comes back from the back stack, and
		// before getLayout.
		init();
		view = inflater.inflate(getLayout(), container, false);
		// Set on each view creation, so returning to this screen restores its title.
		if (getFragmentTitle() != 0) {
			setActionBarTitle(getString(getFragmentTitle()));
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// An adapter already set, by the subclass or from an earlier view, is kept and not
		// rebuilt.
		if (getListAdapter() == null) {
			restartAdapter();
		}
		// The empty view of the list acts as a button for the screens that listen to clicks
		View empty = view != null ? view.findViewById(android.R.id.empty) : null;
		if (empty != null && this instanceof View.OnClickListener) {
			empty.setOnClickListener((View.OnClickListener) this);
		}
	}

	/** Builds the adapter again from getAdapterInstance and sets it on the list. */
	protected void restartAdapter() {
		// May be null, which leaves the list without an adapter; afterwards the field and the list
		// hold the same adapter.
		adapter = getAdapterInstance();
		setListAdapter(adapter);
	}

	/** Starts the task; tasks run one after another, so messages leave in the order they were sent. */
	protected void execute(AsyncTask<Object, ?, ?> task, Object... params) {
		task.execute(params);
	}

	/**
	 * While the fragment is detached the runnable is dropped without running.
	 */
	protected void runOnUiThread(Runnable runnable) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}

	protected void showAlert(int stringRes) {
		showAlert(stringRes, null);
	}

	protected void showAlert(final int stringRes, final Object[] args) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again on the main thread, as the fragment may have been detached since
				// the runnable was posted.
				if (getActivity() == null) {
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.app_name);
				// args fill the string's format placeholders; with null the text is shown as
				// written.
				builder.setMessage(args == null ? getString(stringRes) : getString(stringRes, args));
				builder.setPositiveButton(R.string.com_fusiontic_ok, null);
				builder.setCancelable(true);
				builder.create().show();
			}
		});
	}

	protected void setActionBarTitle(String title) {
		if (getSherlockActivity() != null && getSherlockActivity().getSupportActionBar() != null) {
			getSherlockActivity().getSupportActionBar().setTitle(title);
		}
	}

	protected ContentResolver getContentResolver() {
		Activity activity = getActivity();
		// Falls back to the application's resolver so this still works while detached.
		return activity != null ? activity.getContentResolver() : ChadApplication.INSTANCE.getContentResolver();
	}

	/**
	 * Gives the menu item R.id.search a search box that filters the list while typing.
	 */
	protected void initSearchView(Menu menu) {
		MenuItem item = menu.findItem(R.id.search);
		ActionBar actionBar = getSherlockActivity() != null ? getSherlockActivity().getSupportActionBar() : null;
		if (item == null || actionBar == null) {
			return;
		}
		// The themed context makes the box match the action bar.
		SearchView searchView = new SearchView(actionBar.getThemedContext());
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// The field is read on every change, so an adapter rebuilt by restartAdapter is
				// the one filtered.
				if (adapter != null) {
					adapter.getFilter().filter(newText);
				}
				return true;
			}
		});
		// The box opens in place from its icon; the item itself, shown in the overflow menu,
		// still calls onSearchRequested
		item.setActionView(searchView);
	}
}
