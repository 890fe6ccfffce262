package com.cysavik.CysaVik;

import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.fragment.QuizFragment;

/**
 * Payout request of a month (extras "grupo" MM-yyyy and "saldo"): the quiz first, which then
 * hands over to the payment form, both in R.id.collect_fragment.
 */
public class CollectActivity extends C2WActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Only on a fresh start. After a re-creation the fragment manager brings back whichever
		// fragment was showing, the quiz or the payment form, and a replace here would start the
		// quiz again.
		if (savedInstanceState == null) {
			QuizFragment fragment = new QuizFragment();
			Bundle args = new Bundle();
			// Without extras the quiz still gets an empty bundle rather than none.
			if (getIntent().getExtras() != null) {
				args.putAll(getIntent().getExtras());
			}
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().replace(R.id.collect_fragment, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
