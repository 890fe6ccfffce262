package com.cysavik.CysaVik;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.cysavik.CysaVik.base.entity.Usuario;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.fragment.ChadsFragment;
import com.cysavik.CysaVik.fragment.ContactsFragment;
import com.cysavik.CysaVik.fragment.IncomeFragment;
import com.cysavik.CysaVik.fragment.RegisterOptionalFragment;

/**
 * Main screen: one tab per section (chats, contacts, income), shown in R.id.section_fragment. The
 * chats tab carries the number of unread chats. A notification opens the chats section with the
 * conversation to show ("codigo", "codigoConv"), or shows its text ("message"). It also warns
 * of a new version of the app, which blocks the app when the upgrade is mandatory.
 */
public class MainActivity extends C2WActivity implements ActionBar.TabListener {

	private static final String SECTION = "section";
	private static final int SECTION_CHADS = 0;
	private static final int SECTION_CONTACTS = 1;
	private static final int SECTION_INCOME = 2;

	private static final String ACTION_UPDATE_APP = "com.fusiontic.cysavik.update_app_new_version";

	private ActionBar.Tab tabChads;
	private AlertDialog updateDialog;

	/** New version found while the screen is in front: 1 mandatory, 2 optional */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ChadApplication.INSTANCE.setNeedAlertUpdateApp(0);
			showUpdateAlert(intent.getIntExtra("appMandatoryUpgrade", 2) == 1);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ChadApplication.INSTANCE.setMainActivity(this);

		int section = SECTION_CHADS;
		if (savedInstanceState != null && !hasConversation(getIntent())) {
			section = savedInstanceState.getInt(SECTION, SECTION_CHADS);
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		tabChads = addSection(actionBar, R.string.com_fusiontic_chads, SECTION_CHADS, section);
		addSection(actionBar, R.string.com_fusiontic_contactos, SECTION_CONTACTS, section);
		addSection(actionBar, R.string.com_fusiontic_ingresos, SECTION_INCOME, section);

		updateBadge();
	}

	private ActionBar.Tab addSection(ActionBar actionBar, int title, int section, int selected) {
		ActionBar.Tab tab = actionBar.newTab();
		tab.setText(title);
		tab.setTag(Integer.valueOf(section));
		tab.setTabListener(this);
		actionBar.addTab(tab, section == selected);
		return tab;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			filterSection(intent.getStringExtra(SearchManager.QUERY));
		} else if (hasConversation(intent)) {
			Fragment current = getSupportFragmentManager().findFragmentById(R.id.section_fragment);
			if (current instanceof ChadsFragment && current.getArguments() != null
					&& getSupportFragmentManager().getBackStackEntryCount() == 0) {
				// The chats list opens the conversation when it resumes
				passConversation(current.getArguments());
			} else if (getSupportActionBar().getSelectedNavigationIndex() == SECTION_CHADS) {
				showSection(SECTION_CHADS);
			} else {
				getSupportActionBar().selectTab(tabChads);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateBadge();

		String message = getIntent().getStringExtra("message");
		if (message != null) {
			getIntent().removeExtra("message");
			ChadApplication.INSTANCE.showAlert(message);
		}

		// A version check made before this screen existed left its result here
		int needUpdate = ChadApplication.INSTANCE.getNeedAlertUpdateApp();
		if (needUpdate > 0) {
			ChadApplication.INSTANCE.setNeedAlertUpdateApp(0);
			showUpdateAlert(needUpdate == 1);
		}
		registerReceiver(updateReceiver, new IntentFilter(ACTION_UPDATE_APP));
	}

	@Override
	protected void onPause() {
		unregisterReceiver(updateReceiver);
		super.onPause();
	}

	private void showUpdateAlert(final boolean mandatory) {
		if (isFinishing() || (updateDialog != null && updateDialog.isShowing())) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(mandatory ? R.string.update_app_mandatory : R.string.update_app_available);
		builder.setCancelable(!mandatory);
		builder.setPositiveButton(R.string.lbl_actualizar, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
				} catch (Exception e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
				}
				// The old version can not be used any more
				if (mandatory) {
					finish();
				}
			}
		});
		if (!mandatory) {
			builder.setNegativeButton(android.R.string.cancel, null);
		}
		updateDialog = builder.create();
		updateDialog.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(SECTION, getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	protected void onDestroy() {
		if (ChadApplication.INSTANCE.getMainActivity() == this) {
			ChadApplication.INSTANCE.setMainActivity(null);
		}
		super.onDestroy();
	}

	/** Shows the number of unread chats on the chats tab. */
	public void updateBadge() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (tabChads == null) {
					return;
				}
				String title = getString(R.string.com_fusiontic_chads);
				int unread = 0;
				try {
					unread = ChadApplication.INSTANCE.getNumChatsUnread();
				} catch (Exception e) {
					unread = 0;
				}
				tabChads.setText(unread > 0 ? title + " (" + unread + ")" : title);
			}
		});
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		showSection(((Integer) tab.getTag()).intValue());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Back to the section's first screen
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			showSection(((Integer) tab.getTag()).intValue());
		}
	}

	private void showSection(int section) {
		Fragment fragment;
		switch (section) {
		case SECTION_CONTACTS:
			fragment = new ContactsFragment();
			break;
		case SECTION_INCOME:
			Usuario user = ChadApplication.INSTANCE.getUser_2();
			// Income starts once the optional data is filled in
			if (user != null && user.getParametros() != 1) {
				fragment = new RegisterOptionalFragment();
			} else {
				fragment = new IncomeFragment();
			}
			break;
		default:
			fragment = new ChadsFragment();
			Bundle args = new Bundle();
			passConversation(args);
			fragment.setArguments(args);
			break;
		}
		// A section starts without the screens opened from the previous one
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		setFragment(fragment, false, false);
		updateBadge();
	}

	private boolean hasConversation(Intent intent) {
		return intent != null && intent.hasExtra("codigo") && intent.hasExtra("codigoConv");
	}

	/** Moves the conversation of the notification from the intent to the chats arguments. */
	private void passConversation(Bundle args) {
		Intent intent = getIntent();
		if (hasConversation(intent)) {
			args.putString("codigo", intent.getStringExtra("codigo"));
			args.putString("codigoConv", intent.getStringExtra("codigoConv"));
			intent.removeExtra("codigo");
			intent.removeExtra("codigoConv");
		}
	}

	private void filterSection(String query) {
		Fragment current = getSupportFragmentManager().findFragmentById(R.id.section_fragment);
		if (current instanceof ListFragment) {
			ListAdapter adapter = ((ListFragment) current).getListAdapter();
			if (adapter instanceof Filterable) {
				((Filterable) adapter).getFilter().filter(query);
			}
		}
	}
}
