/*
 * Shows one month of daily earnings as a two-column list, with the month's balance and the overall
 * balance read from DBManager, and offers refresh, share, history navigation and a payout request
 * from the menu. onCreate works out the month key, month name, year and day count from the
 * arguments. getAdapterInstance pairs the days into rows for RetribucionesAdapter, and
 * updateRevenues with restartAdapter re-read the data after a broadcast or after RefreshTask
 * finishes. While the user's parametros value is not 1, an optional profile form replaces the
 * income view. A successful RegisterOptionalOperation on that form sets the value to 1 and shows
 * the income view again.
 */
package com.cysavik.CysaVik.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.CollectActivity;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.C2WBean;
import com.cysavik.CysaVik.base.entity.Retribucion;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.base.ui.C2WFragmentList;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.commands.WSCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.fragment.common.SpinnerDefaultValue;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.utils.C2WAsyncTask;
import com.cysavik.CysaVik.utils.StringUtils;
import com.cysavik.c2wsdk.ext.CysaVikComponent;
import com.cysavik.c2wsdk.sdk.C2WSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;

public class IncomeFragment extends C2WFragmentList implements View.OnClickListener {

	/**
	 * Month and overall totals use at least two decimals, so 12.5 is shown as 12.50.
	 */
	final static private String	PATTERN_TOTAL        = "#.##";
	/**
	 * Daily amounts use at least three decimals, so 12.5 is shown as 12.500.
	 */
	final static private String	PATTERN_RETRIBUTION  = "#.###";

	private TextView			currentMonthTextView;
	private TextView			currentRevenueTextView;
	private TextView			totalRevenueTextView;
	/**
	 * Month key: the month number and the year joined by a hyphen, in the MM-yyyy form built in
	 * onCreate; it is used to query DBManager and passed on to CollectActivity.
	 */
	private String				grupo;
	private double				currentRevenue, totalRevenue;
	private BroadcastReceiver	msgReceiver;
	private ArrayList<Retribucion>	retribuciones;
	/**
	 * True only when no month was passed in, that is, for the current month; it enables refresh,
	 * scrolling to and highlighting of the latest day, and opening history rather than going back.
	 */
	protected boolean			scrollToday;
	/**
	 * Last element of the month's stored list; its index marks the day that is highlighted and
	 * scrolled to.
	 */
	private Retribucion			lastRetribution;
	private View				shareView, refreshView;
	private ShareTask			shareTask;
	private NumberFormat		totalDF;
	private int					monthNumber;
	private String				incomeMonthText, incomeYearText;
	private TextView			incomeMonth;
	/**
	 * Set from the requestable argument; it controls whether the collect menu item is visible.
	 */
	protected boolean			canRequestable;
	private RefreshTask			refreshTask;

	private LinearLayout			layoutIngresos;
	private ScrollView				scrollRegistro;
	private EditText				editPostal;
	private SpinnerDefaultValue		spinnerSex;
	private SpinnerDefaultValue		spinnerChildren;
	private Button					registerButton;
	private CysaVikComponent		component;
	private TextView				spinnerDate;

	/**
	 * Birth date picked in the profile form, with a zero-based month as Calendar and DatePicker
	 * use; onCreateView seeds it with today's date.
	 */
	private int						year;
	private int						month;
	private int						day;
	/**
	 * Age bounds rebuilt on each validation: minCal is now minus AGE_MIN_ALLOWED years and maxCal
	 * is now minus AGE_MAX_ALLOWED years.
	 */
	private Calendar				minCal;
	private Calendar				maxCal;
	private final static int		AGE_MIN_ALLOWED = 6;	// 6 years
	private final static int		AGE_MAX_ALLOWED = 90;	// 90 years
	private final static int		AGE_PROPOSAL = 0;

	/**
	 * Number of days in the displayed month; getView hides any cell whose day is past it, for
	 * example days 29 to 31 in a 28-day month.
	 */
	private int						maxDay;
	
	/**
	 * Currency suffix appended to every amount; it falls back to the euro sign when no user is
	 * loaded.
	 */
	private String LOCAL_CURRENCY = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// Parses the arguments once per creation; the parsed month key, month number, day count
		// and labels are read again by every later list rebuild.
		this.lastRetribution = null;
		this.canRequestable = false;
		
		if (this.getArguments() != null) {
			this.canRequestable = this.getArguments().getBoolean("requestable", false);
		}
		this.setHasOptionsMenu(true);
		
		if (ChadApplication.INSTANCE != null && ChadApplication.INSTANCE.getUser_2() != null) {
			LOCAL_CURRENCY = ChadApplication.INSTANCE.getUser_2().getUserCurrencyForView();
		} else {
			LOCAL_CURRENCY = "€";
		}
		
		retribuciones = new ArrayList<Retribucion>();
		Calendar cal = Calendar.getInstance();
		
		if (this.getArguments() != null && this.getArguments().containsKey("grupo")) {
			grupo = (String) this.getArguments().get("grupo");
			scrollToday = false;
			
			String[] grupoSplit = grupo.split("-");
			// The day is set to 1 before the month, so a current day such as 31 does not roll a
			// shorter target month over into the next one.
			cal.set(Calendar.DAY_OF_MONTH, 1);
			cal.set(Calendar.MONTH, Integer.parseInt(grupoSplit[0]) - 1);
			cal.set(Calendar.YEAR, Integer.parseInt(grupoSplit[1]));
		} else {
			grupo = new SimpleDateFormat("MM-yyyy").format(new Date());
			scrollToday = true;
			cal.setTime(new Date());
		}
		
		// Worked from cal, so it follows the passed month, or today's month when none was given.
		this.maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		this.monthNumber = 1;
		String year = null;
		
		try {
			// If the key cannot be parsed, monthNumber stays 1 and year stays null, and the year
			// then comes from cal.
			monthNumber = Integer.parseInt(grupo.split("-")[0]);
			year = grupo.split("-")[1];	
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
		}
		int[] meses = { R.string.com_fusiontic_enero, R.string.com_fusiontic_febrero, R.string.com_fusiontic_marzo, R.string.com_fusiontic_abril, R.string.com_fusiontic_mayo, R.string.com_fusiontic_junio, R.string.com_fusiontic_julio, R.string.com_fusiontic_agosto, R.string.com_fusiontic_septiembre, R.string.com_fusiontic_octubre, R.string.com_fusiontic_noviembre, R.string.com_fusiontic_diciembre };
		int monthNumberValue = (this.monthNumber - 1);
		// An out-of-range month such as 13 gives index 12, which falls back to index 0, the first
		// month name.
		if (monthNumberValue < 0 || monthNumberValue > 11) {
			monthNumberValue = 0;
		}
		this.incomeMonthText = getString(meses[monthNumberValue]);
		if (year != null) {
			this.incomeYearText = year;
		} else {
			this.incomeYearText = Integer.toString(cal.get(Calendar.YEAR));
		}
		
		totalDF = new DecimalFormat(PATTERN_TOTAL);
		totalDF.setMinimumFractionDigits(2);
		
		currentRevenue = 0;
		totalRevenue = 0;
		
	}

	/**
	 * Swaps between the income list and the profile form, and hides the options menu while the
	 * form is visible.
	 */
	private void hideIncomeView(boolean hide){
		if(hide){
			layoutIngresos.setVisibility(View.GONE);
			scrollRegistro.setVisibility(View.VISIBLE);
		} else {
			layoutIngresos.setVisibility(View.VISIBLE);
			scrollRegistro.setVisibility(View.GONE);
		}
		
		setHasOptionsMenu(!hide);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = super.onCreateView(inflater, container, savedInstanceState);

		currentMonthTextView = (TextView) view.findViewById(R.id.income_current_month);

		currentRevenueTextView = (TextView) view.findViewById(R.id.income_current);

		totalRevenueTextView = (TextView) view.findViewById(R.id.income_total);

		updateRevenues();

		incomeMonth = (TextView) view.findViewById(R.id.income_month);
		// Heading text: the balance label, the month name and the year, separated by spaces.
		incomeMonth.setText(new StringBuilder(String.valueOf(getString(R.string.saldo))).append(" ").append(this.incomeMonthText).append(" ").append(this.incomeYearText).toString());
		
		refreshView = view.findViewById(R.id.income_refresh);
		// Refresh is only offered for the current month; for a past month the view stays invisible
		// and keeps its space in the layout.
		if (refreshView != null) {
			if (this.scrollToday) {
				refreshView.setOnClickListener(this);
			} else {
				refreshView.setVisibility(View.INVISIBLE);
			}
		}
		
		shareView = view.findViewById(R.id.income_share);
		shareView.setOnClickListener(this);

		this.layoutIngresos = (LinearLayout) view.findViewById(R.id.layout_income_retribuciones);
		this.scrollRegistro = (ScrollView) view.findViewById(R.id.layout_income_segundo_registro);
		
		// A parametros value other than 1 means the optional profile is still missing, so the form
		// is wired up and shown instead of the income list.
		if (ChadApplication.INSTANCE != null && ChadApplication.INSTANCE.getUser_2() != null 
			&& ChadApplication.INSTANCE.getUser_2().getParametros() != 1) {
			hideIncomeView(true);
			
			// The picker starts at today; validateForm rejects today's date, so the user has to
			// choose a real birth date.
			Calendar cal = Calendar.getInstance();
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);
			
			editPostal = (EditText) view.findViewById(R.id.edit_postal);
			
			spinnerDate = (TextView) view.findViewById(R.id.spin_date);
			spinnerDate.setOnClickListener(this);
	
			spinnerSex = (SpinnerDefaultValue) view.findViewById(R.id.spin_sex);
			ArrayAdapter<?> sexAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.sex_items, android.R.layout.simple_spinner_item);
			spinnerSex.setAdapter(sexAdapter);
			sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
			spinnerChildren = (SpinnerDefaultValue) view.findViewById(R.id.spinner_children);
			ArrayAdapter<?> childrenAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.children_items, android.R.layout.simple_spinner_item);
			spinnerChildren.setAdapter(childrenAdapter);
			childrenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
			registerButton = (Button) view.findViewById(R.id.btn_register_optional);
			registerButton.setOnClickListener(this);
		}
		this.component = (CysaVikComponent) view.findViewById(R.id.cysavikComponent);
		
		return view;
	}

	@Override
	public void onResume(){
		super.onResume();
	
		// The analytics screen name follows the same profile condition that onCreateView uses to
		// pick the visible view.
		if(ChadApplication.INSTANCE != null && ChadApplication.INSTANCE.getUser_2() != null && ChadApplication.INSTANCE.getUser_2().getParametros() != 1){
			ChadApplication.INSTANCE.sendAnalyticsTracker("/RegistroOptional");
		} else {
			ChadApplication.INSTANCE.sendAnalyticsTracker("/Ingresos");
		}
		
		if (this.component != null) {
			try {
				component.onResumeExternalSDK(3);
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
			}
		}
		// The receiver is registered once, on the first resume, and unregistered in onDestroy.
		if (msgReceiver == null) {
			msgReceiver = new MessageBroadcastReceiver();
			getActivity().registerReceiver(msgReceiver, new IntentFilter(IntentConstants.INCOME_UPDATED_RECEIVED));
		}
	}

	@Override
	public void onDestroy() {
		try {
			if (this.msgReceiver != null) {
				getActivity().unregisterReceiver(msgReceiver);
				msgReceiver = null;
			}
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(e, false);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (component != null) {
			try {
				this.component.onPauseExternalSDK();
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
			}
		}
	}

	/**
	 * Reads the month sum for grupo and the sum across all months from DBManager, and writes both
	 * totals with the currency suffix.
	 */
	private void updateRevenues() {
		DBManager dbManager = DBManager.getInstance();
		
		// Only a past month overwrites the current-month label with that month's name.
		if (!scrollToday) {
			
			this.currentMonthTextView.setText(incomeMonthText);
			
		}
		currentRevenue = dbManager.getRetribution(this.grupo);
		currentRevenueTextView.setText(new StringBuilder(String.valueOf(totalDF.format(currentRevenue))).append(LOCAL_CURRENCY).toString());

		totalRevenue = dbManager.getRetribution();
		totalRevenueTextView.setText(new StringBuilder(String.valueOf(totalDF.format(totalRevenue))).append(LOCAL_CURRENCY).toString());

	}

	/**
	 * After the list is rebuilt, a past month scrolls to the top and the current month scrolls to
	 * the row that holds the latest day.
	 */
	@Override
	protected void restartAdapter() {
		super.restartAdapter();
		if (!scrollToday) {
			getListView().setSelection(0);
		} else {
			int scrolledDay = 0;
			// A missing latest day, or an index below 1, scrolls to row 0.
			if (lastRetribution != null && lastRetribution.getIndex() != null) {
				scrolledDay = (lastRetribution.getIndex() - 1);
				if (scrolledDay < 0) {
					scrolledDay = 0;
				}
			}
			// Rows hold day pairs (1,16), (2,17) and so on, so day 16 or later sits in row day-16.
			getListView().setSelection(scrolledDay > 14 ? scrolledDay - 15 : scrolledDay);
		}
	}

	/**
	 * Runs the web-service retribution update with a single true parameter in the background, then
	 * reloads both totals and the list on the UI thread.
	 */
	private class RefreshTask extends C2WAsyncTask {
		public RefreshTask(Fragment fragment, View aView) {
			super(fragment, aView);
		}

		@Override
		protected Object doInBackground(Object... params) {
			Object[] parameters = new Object[] { true };
			WSCommandManager wsCommandManager = new WSCommandManager(ChadApplication.INSTANCE, parameters);
			wsCommandManager.init(CommandManager.ACTION.ACTION_WS_UPDATE_RETRIBUTIONS);
			Object res = wsCommandManager.execute();
			return res;
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				super.onPostExecute(result);
				// The totals and rows are re-read from DBManager, where the service command is
				// expected to have stored the new figures.
				updateRevenues();
				restartAdapter();
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(e);
			}
		}

	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_income_layout;
	}

	/**
	 * Binds each row as two day cells: the row's own day on the left and its linked day on the
	 * right, fifteen days later.
	 */
	class RetribucionesAdapter extends C2WListAdapter {

		private List<Retribucion>	retribuciones;
		private Context		context;
		private DecimalFormat	df;

		public RetribucionesAdapter(Context context, int textViewResourceId, ArrayList<C2WBean> objects) {

			super(context, textViewResourceId, objects);
			// Each element is cast to Retribucion; getAdapterInstance only ever passes Retribucion
			// objects.
			this.retribuciones = new ArrayList<Retribucion>(objects.size());
			for (C2WBean o : objects) {
				this.retribuciones.add((Retribucion) o);
			}
			this.context = context;
			df = new DecimalFormat(PATTERN_RETRIBUTION);
			df.setMinimumFractionDigits(3);
			
		}

		@Override
		public Retribucion getItem(int position) {

			return retribuciones.get(position);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;

			// reuse views

			if (rowView == null || rowView.getId() == R.id.incomeHead) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.fragment_income_row_layout, null);

				holder = new ViewHolder();
				rowView.setTag(holder);
				holder.day = (TextView) rowView.findViewById(R.id.day);
				holder.income = (TextView) rowView.findViewById(R.id.income);
				holder.dayPrima = (TextView) rowView.findViewById(R.id.dayPrima);
				holder.incomePrima = (TextView) rowView.findViewById(R.id.incomePrima);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			Retribucion retribucion = getItem(position);

			int baseColor = getResources().getColor(android.R.color.darker_gray);
			int lightColor = getResources().getColor(R.color.grey);
			// Even and odd rows get alternating background colors.
			rowView.setBackgroundColor(getResources().getColor(position % 2 == 0 ? R.color.cebra : android.R.color.white));

			int day = retribucion.getIndex();
			int dayPrima = retribucion.link.getIndex();

			try {
				// Position 15 only exists in 31-day months, and its left day, 16, is already shown
				// on the right of row 0, so that cell is hidden.
				if (position != 15 && day <= maxDay) {
					holder.day.setVisibility(View.VISIBLE);
					holder.income.setVisibility(View.VISIBLE);
					holder.day.setText(Integer.toString(day));
					holder.day.setTextColor(baseColor);	// TODO Check if required
					holder.income.setText(new StringBuilder(String.valueOf(df.format(retribucion.getValue()))).append(LOCAL_CURRENCY).toString());
					// A positive amount is drawn in the darker gray; zero or a missing amount is
					// drawn in the lighter grey.
					if (retribucion != null && retribucion.getValue() != null && retribucion.getValue() > 0) {
						holder.income.setTextColor(baseColor);
					} else {
						holder.income.setTextColor(lightColor);
					}
				} else {
					holder.day.setVisibility(View.INVISIBLE);
					holder.income.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
				holder.day.setTextColor(baseColor);
				holder.income.setText(new StringBuilder(String.valueOf(df.format(0))).append(LOCAL_CURRENCY).toString());
				holder.income.setTextColor(baseColor);
			}

			try {
				// Right cells exist for days 16 up to the month's last day; links past maxDay,
				// such as 31 in a 30-day month, are hidden.
				if (dayPrima <= maxDay && dayPrima >= 16) {
					holder.dayPrima.setVisibility(View.VISIBLE);
					holder.incomePrima.setVisibility(View.VISIBLE);
					holder.dayPrima.setText(Integer.toString(dayPrima));
					holder.dayPrima.setTextColor(baseColor);
					holder.incomePrima.setText(new StringBuilder(String.valueOf(df.format(retribucion.link.getValue()))).append(LOCAL_CURRENCY).toString());
					if (retribucion != null && retribucion.link != null && retribucion.link.getValue() != null && retribucion.link.getValue() > 0) {
						holder.incomePrima.setTextColor(baseColor);
					} else {
						holder.incomePrima.setTextColor(lightColor);
					}
				} else {
					holder.dayPrima.setVisibility(View.INVISIBLE);
					holder.incomePrima.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
				holder.dayPrima.setTextColor(baseColor);
				holder.dayPrima.setBackgroundResource(R.drawable.income_background);
				holder.incomePrima.setText(new StringBuilder(String.valueOf(df.format(0))).append(LOCAL_CURRENCY).toString());
				holder.incomePrima.setTextColor(baseColor);
			}

			// For the current month, the cell that matches the latest stored day turns green and
			// both days in that row turn bold. Every other row is set back to normal because views
			// are recycled.
			if (scrollToday) {
				int lastDayNumber = -1;
				if (lastRetribution != null && lastRetribution.getIndex() != null) {
					lastDayNumber = lastRetribution.getIndex();
				}
				int standColor = getResources().getColor(R.color.green);
				if (day == lastDayNumber) {
					holder.day.setTextColor(standColor);
					holder.income.setTextColor(standColor);
					holder.day.setTypeface(holder.day.getTypeface(), Typeface.BOLD);
					holder.dayPrima.setTypeface(holder.dayPrima.getTypeface(), Typeface.BOLD);
				} else if (dayPrima == lastDayNumber) {
					holder.dayPrima.setTextColor(standColor);
					holder.incomePrima.setTextColor(standColor);
					holder.day.setTypeface(holder.day.getTypeface(), Typeface.BOLD);
					holder.dayPrima.setTypeface(holder.dayPrima.getTypeface(), Typeface.BOLD);
				} else {
					holder.day.setTypeface(holder.day.getTypeface(), Typeface.NORMAL);
					holder.dayPrima.setTypeface(holder.dayPrima.getTypeface(), Typeface.NORMAL);
				}
			}
			return rowView;
		}

		class ViewHolder {
			TextView	day;
			TextView	income;
			TextView	dayPrima;
			TextView	incomePrima;
		}

	}

	/**
	 * Scans the loaded list, matching with Retribucion.equals against a probe built from the day
	 * number. It returns a zero-valued placeholder when nothing matches, so days without data show
	 * 0.
	 */
	private Retribucion findRetribucion(int i) {
		for (Retribucion r : retribuciones) {
			if(r.equals(new Retribucion(i))) {
				return r;
			}
		}
		Retribucion r = new Retribucion();
		r.setIndex(i);
		r.setValue(0.0);
		return r;
	}
	
	/**
	 * Reloads the month from DBManager and builds one row per day from 1 to 15, or to 16 in months
	 * with 31 days. Each row links to the day fifteen later, so 30 days fill 15 rows and 31 days
	 * fill 16.
	 */
	@Override
	protected C2WListAdapter getAdapterInstance() {
		DBManager dbManager = DBManager.getInstance();
		retribuciones = dbManager.listRetribucion(grupo);
		
		if (retribuciones != null && retribuciones.size() > 0) {
			lastRetribution = retribuciones.get(retribuciones.size() - 1);
		} else {
			lastRetribution = null;
		}
		
		ArrayList<C2WBean> testRetrBean = new ArrayList<C2WBean>();

		int total = 15;
		
		// Only the 31-day months need a 16th row, to reach day 31 through the link of day 16.
		if (monthNumber == 1 || monthNumber == 3 || monthNumber == 5 || monthNumber == 7 || monthNumber == 8 || monthNumber == 10 || monthNumber == 12) {
			total = 16;
		}
		
		// A month number below 1 is clamped to the first month.
		int month = monthNumber - 1;
		if (month < 0) {
			month = 0;
		}
		
		int year = Integer.parseInt(this.incomeYearText);
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, 9);
		
		for (Integer i = 1; i <= total; i++) {
			
			cal.set(year, month, i);// Same month every day
			Date dtt = cal.getTime();
			
			Retribucion ret = new Retribucion();
			ret.setId(i);
            ret.setIndex(i);
			ret.setName(i.toString());
			ret.setValue(findRetribucion(i).getValue());
			ret.setFecha(dtt);
			
			Integer j = i + 15;
			// For a linked day past the month's end, the lenient Calendar yields a date in the
			// following month; getView hides such cells through maxDay.
			cal.set(year, month, j);// Same month every day
			Date dttPrima = cal.getTime();
			
			Retribucion r = new Retribucion();
			r.setId(j);
            r.setIndex(j);
			r.setName(j.toString());
			r.setValue(findRetribucion(j).getValue());
			r.setFecha(dttPrima);
			ret.link = r;
			testRetrBean.add(ret);
		}

		return new RetribucionesAdapter(getSherlockActivity().getApplicationContext(), R.layout.income_daily_row, testRetrBean);
	}

	/**
	 * Reacts to the income-updated broadcast by reloading both totals and the list; any error is
	 * reported instead of thrown.
	 */
	class MessageBroadcastReceiver extends BroadcastReceiver {

		private static final String	TAG	= "CysaVik-IncomeFragment-MessageBroadcastReceiver";

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (IntentConstants.INCOME_UPDATED_RECEIVED.equals(action)) {
					updateRevenues();
					restartAdapter();
				}
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(e, false);
			}
		}
	}

	@Override
	public int getFragmentTitle() {
		return R.string.com_fusiontic_ingresos;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.income_menu, menu);
		// The collect item appears only when the fragment was opened with requestable set to true.
		menu.findItem(R.id.collect).setVisible(this.canRequestable);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		try {
			switch (item.getItemId()) {
			case R.id.history:
				// The current month opens the history screen; a past month pops the back stack to
				// return to where it was opened from.
				if (this.scrollToday) {
					Fragment iHFragment = new IncomeHistoryFragment();
					((C2WActivity) getSherlockActivity()).setFragment(iHFragment);
				} else {
					getSherlockActivity().getSupportFragmentManager().popBackStack();
				}
				return true;
			case R.id.collect:
				// Out of the payout interval takes priority and only shows the limits. Otherwise,
				// when requesting is allowed, CollectActivity gets the month key and this month's
				// balance, and this fragment is popped.
				if (getArguments() != null) {
					boolean cobrar = getArguments().getBoolean("requestable", false);
					boolean outTime = getArguments().getBoolean("out_interval", false);

					if (outTime) {

						dialogOutInterval();

					} else if (cobrar) {

						Intent i = new Intent(getActivity(), CollectActivity.class);
						i.putExtra("grupo", this.grupo);
						i.putExtra("saldo", String.valueOf(currentRevenue));
						startActivity(i);
						getSherlockActivity().getSupportFragmentManager().popBackStack();

					}
				}
				break;
			default:
				break;
			}
			return super.onOptionsItemSelected(item);
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(e);
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Builds an image of the income layout to share; the background work returns the gallery URL
	 * string, or null on any failure.
	 */
	private class ShareTask extends C2WAsyncTask {
		public ShareTask(Fragment fragment, View aView) {
			super(fragment, aView);
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				File cache = ChadApplication.INSTANCE.getCacheDir();
				// Cached files whose names start with income are removed first.
				File[] rem = cache.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						return filename.startsWith("income");
					}
				});
				for (File file : rem) {
					file.delete();
				}
				View v = getSherlockActivity().findViewById(R.id.income_layout);

				v.setDrawingCacheEnabled(true);
				// The layout's drawing cache supplies the bitmap; it is written as a JPEG to a
				// temporary file and also inserted into the device gallery, whose returned URL
				// becomes the task result.
				Bitmap b = v.getDrawingCache();

				File imageFile = File.createTempFile("income", ".jp_");
				FileOutputStream fos = new FileOutputStream(imageFile);

				b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				// insert into gallery
				String localUrl = MediaStore.Images.Media.insertImage(ChadApplication.INSTANCE.getContentResolver(), b, "Screen", "screen");

				fos.flush();
				fos.close();

				return localUrl;
			} catch (Throwable e) {
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// Without an image, a text message with this month's balance is shared instead.
				if (result == null) {
					sendIntent.putExtra(Intent.EXTRA_TEXT,
							new StringBuilder(String.valueOf(getResources().getString(R.string.com_fusiontic_share_message))).append(" ").append(totalDF.format(currentRevenue)).append(LOCAL_CURRENCY).toString());
					sendIntent.setType("text/plain");
					Log.e("CysaVik", "Impossible to share image");
				} else {
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse((String) result));
					sendIntent.setType("image/jpeg");
				}
				// From KitKat onward the send intent is started directly; older versions wrap it
				// in a chooser with the share title.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					getSherlockActivity().startActivity(sendIntent);
				} else {
					getSherlockActivity().startActivity(Intent.createChooser(sendIntent, getText(R.string.com_fusiontic_compartirResultados)));
				}	
					
				super.onPostExecute(result);
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(e);
			}
		}

	}

	@Override
	public void onClick(final View v) {
		switch(v.getId()){
		// Asks for confirmation before refreshing; the dialog cannot be dismissed with back, and
		// only the positive button starts RefreshTask.
		case R.id.income_refresh:
			AlertDialog.Builder dialogo1 = new AlertDialog.Builder(getActivity());
			dialogo1.setTitle(getString(R.string.app_name));
			dialogo1.setMessage(R.string.income_update_differences);
			dialogo1.setCancelable(false);
			dialogo1.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialogo1, int id) {
			    	refreshTask = new RefreshTask(IncomeFragment.this, v);
					refreshTask.execute();
			    }
			});
			dialogo1.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialogo1, int id) {
			    	dialogo1.dismiss();
			    }
			});
			dialogo1.show();
			break;
		case R.id.income_share:
			this.shareTask = new ShareTask(this, v);
			this.shareTask.execute();
			break;
		case R.id.spin_date:
			// Opens a date picker seeded with the stored birth date; confirming writes it as
			// dd/MM/yyyy, clears the field error and saves the zero-based month.
			DatePickerDialog dialog = new DatePickerDialog(getActivity(),
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDate) {
							int mes = selectedMonth + 1;
							spinnerDate.setText(new StringBuilder(String.valueOf(String.format("%02d", selectedDate))).append("/").append(String.format("%02d", mes)).append("/").append(selectedYear).toString());
							spinnerDate.setTextColor(getResources().getColor(android.R.color.black));
							spinnerDate.setError(null);
							year = selectedYear;
							month = selectedMonth;
							day = selectedDate;
						}
					}, year, month, day) {
				// This empty override replaces the dialog's own handling of changes inside the
				// picker, so only the confirmed date reaches the fields.
				@Override
				public void onDateChanged(DatePicker view, int year,
						int month, int day) {

				}
			};
			dialog.show();
			break;
		case R.id.btn_register_optional:
			// The form is sent only after validation passes; validateForm shows its own error when
			// it fails.
			if (validateForm()) {
				
				RegisterOptionalOperation task = new RegisterOptionalOperation(this, v);
				task.execute();
			}
			break;
		default:
			break;
		}
		
	}

	/**
	 * Checks the fields in a fixed order: birth date, sex, postal code and children. The first
	 * failure sets a field error, scrolls to that field, shows a dialog and returns false, so only
	 * one message appears per attempt.
	 */
	private boolean validateForm(){
		boolean res = true;
		Calendar c = Calendar.getInstance();
		Calendar cBirth = Calendar.getInstance();
		
		this.minCal = Calendar.getInstance();
		this.maxCal = Calendar.getInstance();
		
		this.minCal.set(Calendar.YEAR, this.minCal.get(Calendar.YEAR) - AGE_MIN_ALLOWED);
		this.maxCal.set(Calendar.YEAR, this.maxCal.get(Calendar.YEAR) - AGE_MAX_ALLOWED);
		
		Calendar cal = GregorianCalendar.getInstance();
		cal.set(year, month, day);
		Date dateBirth = cal.getTime();
		cBirth.setTime(dateBirth);
		
		// A birth date equal to today means the picker was never changed.
		if(cBirth.get(Calendar.YEAR) == c.get(Calendar.YEAR) && cBirth.get(Calendar.MONTH) == c.get(Calendar.MONTH) && cBirth.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH)){	
			this.spinnerDate.setError(getString(R.string.com_fusiontic_debe_ingresar_fechaNaci));
			this.scrollRegistro.scrollTo(0, this.spinnerDate.getTop());
			showError(getResources().getString(R.string.com_fusiontic_debe_ingresar_fechaNaci));
			res = false;
		} else if(cBirth.before(maxCal)) {//Birth date is before max allowed date (Max. age)
			this.spinnerDate.setError(getString(R.string.com_fusiontic_debe_ingresar_fechaNaci_max));
			this.scrollRegistro.scrollTo(0, this.spinnerDate.getTop());
			showError(getResources().getString(R.string.com_fusiontic_debe_ingresar_fechaNaci_max));
			res = false;
		} else if(cBirth.after(minCal)) {//Birth date is after min allowed date
			this.spinnerDate.setError(getString(R.string.com_fusiontic_debe_ingresar_fechaNaci_min));
			this.scrollRegistro.scrollTo(0, this.spinnerDate.getTop());
			showError(getResources().getString(R.string.com_fusiontic_debe_ingresar_fechaNaci_min));
			res = false;
		} else if(this.spinnerSex.getSelectedItemPosition() < 0){
			this.spinnerSex.setError(getString(R.string.com_fusiontic_debe_ingresar_sexo));
			this.scrollRegistro.scrollTo(0, this.spinnerSex.getTop());
			showError(getResources().getString(R.string.com_fusiontic_debe_ingresar_sexo));
			res = false;
		} else {
			// Surrounding whitespace is ignored when checking that a postal code was entered.
			String postal = this.editPostal.getText().toString().trim();
			if(postal.length() == 0){
				this.editPostal.setError(getString(R.string.com_fusiontic_debe_ingresar_codPostal));
				this.scrollRegistro.scrollTo(0, this.editPostal.getTop());
				showError(getResources().getString(R.string.com_fusiontic_debe_ingresar_codPostal));
				res = false;
			} else if(this.spinnerChildren.getSelectedItemPosition() < 0){
				this.spinnerChildren.setError(getString(R.string.com_fusiontic_debe_ingresar_hijos));
				this.scrollRegistro.scrollTo(0, this.spinnerChildren.getTop());
				showError(getResources().getString(R.string.com_fusiontic_debe_ingresar_hijos));
				res = false;
			}
		}
		
		return res;
	}
	
	/**
	 * Sends the profile to the server and, on result code 0, marks the profile as complete and
	 * switches back to the income view.
	 */
	private class RegisterOptionalOperation extends C2WAsyncTask {
		public RegisterOptionalOperation(Fragment fragment, View aView) {
			super(fragment, aView);
		}

		@Override
		protected Object doInBackground(Object... params) {
			int mes = month + 1;
			// The birth date is formatted as yyyy-MM-dd with the zero-based month shifted up by
			// one, then passed through StringUtils.formatNullStringBase64.
			String fNacim = new StringBuilder(String.valueOf(year)).append("-")
					.append(String.format("%02d", mes)).append("-") 
					.append(String.format("%02d", day)).toString();
			String fNacim64 = StringUtils.formatNullStringBase64(fNacim);

			String sexo = "Hombre";
			// The sex value comes from comparing the selected text with the localized female
			// label; any other selection maps to Hombre.
			if (spinnerSex.getSelectedItem().toString().equals(getString(R.string.com_fusiontic_mujer))) {
				sexo = "Mujer";
			}
			String sexo64 = StringUtils.formatNullStringBase64(sexo);
			
			String postalCode = editPostal.getText().toString();
			
			// The children value sent is the spinner position, not its label.
			String hijos = Integer.toString(spinnerChildren.getSelectedItemPosition());
			
			JSONObject res = ConnectorManager.updateUserPersonalInfo(ChadApplication.INSTANCE, fNacim64, sexo64, postalCode, hijos);

			// A null response or a response without a code gives -3, which onPostExecute treats as
			// an error.
			if (res==null) {
				return Integer.valueOf(-3);
			}
			return Integer.valueOf(res.optInt("code", -3));
		}

		@Override
		protected void onPostExecute(Object resultado) {
			try {
				super.onPostExecute(resultado);
				
				switch ((Integer)resultado) {
				case 0:// Updated
					// On success, parametros becomes 1 both in the in-memory user and in the
					// database, so later onCreateView and onResume calls take the income path.
					DBManager dbManager = DBManager.getInstance();
					ChadApplication.INSTANCE.getUser_2().setParametros(1);// Permite salir de la pantalla
					dbManager.updateUserPersonalInfo(1);
					
					// Campaign data is refreshed on a separate thread started from here, without
					// waiting for it to finish.
					Thread campaignsThread = new Thread(new Runnable() {
						
						@Override
						public void run() {
							C2WSDK.updateCampaigns(ChadApplication.INSTANCE.initUserSDK());
						}
					});
					campaignsThread.start();

					hideIncomeView(false);
					break;
				default:
					showError(getString(R.string.com_fusiontic_se_ha_producido_error));
				}
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(e);
			}
		}
	}
	
	/**
	 * Shows a message in a cancelable dialog whose single button closes it.
	 */
	private void showError(String s) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(s);
		builder.setPositiveButton(getResources().getString(R.string.com_fusiontic_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(true);
		builder.create().show();
	}
	
	/**
	 * Tells the user that a payout cannot be requested now, filling the message with the minimum
	 * and maximum request amounts; the OK button only closes the dialog.
	 */
	public void dialogOutInterval() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

			builder.setMessage(getResources().getString(R.string.out_of_interval, ChadApplication.INSTANCE.getPaymentRequestMinimum(), ChadApplication.INSTANCE.getPaymentRequestMaximum()));
			
			builder.setPositiveButton(getResources().getString(R.string.com_fusiontic_ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			});

			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Resources.NotFoundException e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
		} catch (Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
		}
	}
	
}
