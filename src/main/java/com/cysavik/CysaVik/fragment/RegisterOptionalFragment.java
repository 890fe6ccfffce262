/*
 * A form for optional profile data: birth date, sex, postal code and number of children. The
 * stored year, month and day start as today. The date picker overwrites them, and validation
 * treats an unchanged "today" as no date chosen. Validation checks the fields in order and stops
 * at the first failure, marking that field, scrolling to it and showing a dialog. A valid form is
 * sent by a background task, and a response code of 0 marks the user as having personal info,
 * refreshes SDK campaigns and opens IncomeFragment.
 */
package com.cysavik.CysaVik.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.ui.C2WActivity;
import com.cysavik.CysaVik.base.ui.C2WFragmentList;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.fragment.common.SpinnerDefaultValue;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.utils.C2WAsyncTask;
import com.cysavik.CysaVik.utils.StringUtils;
import com.cysavik.c2wsdk.sdk.C2WSDK;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class RegisterOptionalFragment extends C2WFragmentList implements View.OnClickListener{
	private static String TAG = "RegisterOptionalFragment";
	private ScrollView scroll;
	private TextView spinnerDate;	
	private EditText editPostal;	
	private SpinnerDefaultValue spinnerSex;
	private SpinnerDefaultValue spinnerChildren;
	private Button registerButton;	
	private View view;
	
	/**
	 * Selected birth date; month is zero-based like Calendar.MONTH, so both display and request
	 * formatting add 1.
	 */
	private int year;
	private int month;
	private int day;
	
	private static final int AGE_MIN_ALLOWED = 6;
	private static final int AGE_MAX_ALLOWED = 90;
	/**
	 * Recomputed on every validation call, so the age bounds follow the current date.
	 */
	private Calendar minCal ;
	private Calendar maxCal;
	private static final int AGE_PROPOSAL = 0;
	
	public int getFragmentTitle(){
		return R.string.com_fusiontic_ingresos;
	}
      
    protected int getLayout(){
    	return R.layout.fragment_register_optional_layout;    	
    }
    
    /**
     * The screen is a form with no list, so no adapter is supplied.
     */
    protected C2WListAdapter getAdapterInstance(){
    	return null;    	
    }
    
    
    
    @Override 
    public View onCreateView(LayoutInflater inflater,
    		ViewGroup container, Bundle savedInstanceState) {
       view=super.onCreateView(inflater, container, savedInstanceState);
       // Today is the starting value, which validateForm uses to detect that no date was picked.
       final Calendar c = Calendar.getInstance();
       year = c.get(Calendar.YEAR);
       month = c.get(Calendar.MONTH);
       day = c.get(Calendar.DATE);
       
       scroll = (ScrollView)view.findViewById(R.id.scrollView1);       
       editPostal = (EditText) view.findViewById(R.id.edit_postal);  
       spinnerDate = ((TextView) view.findViewById(R.id.spin_date));
       spinnerDate.setOnClickListener(this);
	   
       spinnerSex = ((SpinnerDefaultValue) view.findViewById(R.id.spin_sex));
       ArrayAdapter<?> sexAdapter = ArrayAdapter.createFromResource(getActivity(),
               R.array.sex_items, android.R.layout.simple_spinner_item);
       spinnerSex.setAdapter(sexAdapter);
       // Each of the two spinners uses the same pattern: it gets an adapter built from a
       // string-array resource with the stock spinner layouts.
       sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       
       spinnerChildren = ((SpinnerDefaultValue) view.findViewById(R.id.spinner_children));
       ArrayAdapter<?> childrenAdapter = ArrayAdapter.createFromResource(getActivity(),
               R.array.children_items, android.R.layout.simple_spinner_item);
       spinnerChildren.setAdapter(childrenAdapter);
       childrenAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
       
       registerButton = (Button) view.findViewById(R.id.btn_register_optional);
       registerButton.setOnClickListener(this);
       
       return view;
    }
    
    @Override
	public void onResume() {
		super.onResume();
		ChadApplication.INSTANCE.sendAnalyticsTracker("/RegistroOptional");
	}
   
    private boolean validateForm() {
		boolean res = true;
		Calendar c = Calendar.getInstance();
		Calendar cBirth = Calendar.getInstance();
		minCal = Calendar.getInstance();
		maxCal = Calendar.getInstance();
		// minCal is six years before now, the latest birth date accepted; maxCal is ninety years
		// before now, the earliest accepted.
		minCal.set(Calendar.YEAR, minCal.get(Calendar.YEAR)-AGE_MIN_ALLOWED);
		maxCal.set(Calendar.YEAR, maxCal.get(Calendar.YEAR)-AGE_MAX_ALLOWED);
		Calendar cal = GregorianCalendar.getInstance();
		// Only the date fields are set, so cal keeps the current time of day.
		cal.set(year, month, day);
		Date dateBirth = cal.getTime();
		cBirth.setTime(dateBirth);
		
		// Because year, month and day start as today, an unchanged date means the picker was never
		// used.
		if (cBirth.get(Calendar.YEAR) == c.get(Calendar.YEAR) &&
				cBirth.get(Calendar.MONTH) == c.get(Calendar.MONTH) &&
				cBirth.get(Calendar.DATE) == c.get(Calendar.DATE)) {
			// check if it has selected the birthdate
			spinnerDate.setError(getString(R.string.com_fusiontic_debe_ingresar_fechaNaci));
			scroll.scrollTo(0, spinnerDate.getTop());
			// show message
			showError(getResources().getString(R.string.com_fusiontic_debe_ingresar_fechaNaci));
			res = false;
		}
		else if (cBirth.before(maxCal)) {
			// birthdate is older than the maximum allowed age
			spinnerDate.setError(getString(R.string.com_fusiontic_debe_ingresar_fechaNaci_max));
			scroll.scrollTo(0, spinnerDate.getTop());
			// show message
			showError(getResources().getString(R.string.com_fusiontic_debe_ingresar_fechaNaci_max));
			res = false;				
		}
		else if (cBirth.after(minCal)) {
			// birthdate is younger than the minimum allowed age
			spinnerDate.setError(getString(R.string.com_fusiontic_debe_ingresar_fechaNaci_min));
			scroll.scrollTo(0, spinnerDate.getTop());
			// show message
			showError(getResources().getString(R.string.com_fusiontic_debe_ingresar_fechaNaci_min));
			res = false;				
		}
		else if (spinnerSex.getSelectedItemPosition() < 0) {
			// sex field is required
			spinnerSex.setError(getString(R.string.com_fusiontic_debe_ingresar_sexo));
			scroll.scrollTo(0, spinnerSex.getTop());
			// show message
			showError(getResources().getString(R.string.com_fusiontic_debe_ingresar_sexo));
			res = false;
		}
		else {
			// Trimmed, so a postal code of only spaces counts as empty.
			String postal = editPostal.getText().toString().trim();
			if (postal.length() == 0) {
				// postal field is required
				editPostal.setError(getString(R.string.com_fusiontic_debe_ingresar_codPostal));
				scroll.scrollTo(0, editPostal.getTop());
				// show message
				showError(getResources().getString(R.string.com_fusiontic_debe_ingresar_codPostal));
				res = false;
			}
			else if (spinnerChildren.getSelectedItemPosition() < 0) {
				// campo hijos es obligatorio
				spinnerChildren.setError(getString(R.string.com_fusiontic_debe_ingresar_hijos));
				scroll.scrollTo(0, spinnerChildren.getTop());
				// show message
				showError(getResources().getString(R.string.com_fusiontic_debe_ingresar_hijos));
				res = false;
				}
		}
			// Checks are exclusive: only the first failing field gets an error and a dialog.
			return res;
	}
	
	private void showError(String s) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(s);
		builder.setPositiveButton(getResources().getString(R.string.com_fusiontic_ok),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}
		);
		builder.setCancelable(true);
		android.app.AlertDialog dialog = builder.create();
		dialog.show();
	}
    
	/**
	 * The one handler serves both the date field and the register button, told apart by view id.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
        case R.id.spin_date:
        	final DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
	                             new DatePickerDialog.OnDateSetListener() {

									public void onDateSet(DatePicker view, int selectedYear,
											int selectedMonth, int selectedDate) {
										// For example, selectedMonth 2 and day 7 are shown as
										// "07/03/" followed by the year.
										int mes = selectedMonth+1;
										spinnerDate.setText(String.format("%02d", selectedDate)+"/"+
												String.format("%02d", mes)+"/"+selectedYear);										
										spinnerDate.setTextColor(getResources().getColor(android.R.color.black));
										spinnerDate.setError(null);
										// The fields are updated only when the user confirms a
										// date in the dialog.
										year = selectedYear;
										month = selectedMonth;
										day = selectedDate;
									}},
				year, month, day){ 
            	@Override
			    public void onDateChanged( DatePicker view, int year, int month, int day )
                {
                   // intentionally ignores intermediate date changes
                }
            };
            datePickerDialog.show();
            
            break;
          
        case R.id.btn_register_optional:
        	if (validateForm()) {
        		// Runs only after validation passes; the button view is given to the task.
        		RegisterOptionalOperation task = new RegisterOptionalOperation(this, v);
	    		task.execute();   				    		    			
        	}        	
            break;
		}
   		
	}

	
	
	private class RegisterOptionalOperation extends C2WAsyncTask {

		public RegisterOptionalOperation(Fragment fragment, View v) {
			super(fragment, v);
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			
			
			// Builds year-month-day with two-digit month and day, e.g. month index 2 and day 7
			// give "-03-07" after the year.
			int mes = month+1;
			String fNacim =year+"-"+String.format("%02d", mes)+"-"+
    				String.format("%02d", day);

			String fNacim64 = StringUtils.formatNullStringBase64(fNacim);
			String sexo="Hombre";
			// Any selection other than the text of the com_fusiontic_mujer string is sent as
			// "Hombre".
			if (spinnerSex.getSelectedItem().toString().equals(getString(R.string.com_fusiontic_mujer)))
				  sexo="Mujer";
			String sexo64 =  StringUtils.formatNullStringBase64(sexo);

			String postalCode = editPostal.getText().toString();
			
			// The child count is the spinner position as text, e.g. position 2 gives "2".
			String hijos = Integer.toString(spinnerChildren.getSelectedItemPosition());
			
			JSONObject res = ConnectorManager.updateUserPersonalInfo(ChadApplication.INSTANCE, fNacim64, sexo64,postalCode,hijos);
			
			// A null response and a response without "code" both give -3, which onPostExecute
			// treats as an error.
			return (res == null) ? -3 : res.optInt("code", -3);
		}
		
		@Override
		protected void onPostExecute(Object resultado) {
			try {
				super.onPostExecute(resultado);
				
				// Only code 0 counts as success; every other code shows the generic error dialog.
				switch ((Integer)resultado) {
					case 0:
						DBManager dbManager = DBManager.getInstance();
	        			// The flag is set to 1 both on the in-memory user and in the database, and
	        			// campaigns are refreshed from the updated user before navigating on.
	        			ChadApplication.INSTANCE.getUser_2().setParametros(1);
						dbManager.updateUserPersonalInfo(1);
				        C2WSDK.updateCampaigns(ChadApplication.INSTANCE.initUserSDK());
						((C2WActivity)getSherlockActivity()).setFragment(new IncomeFragment(), false, false);

						break;
					default:
						showError(getString(R.string.com_fusiontic_se_ha_producido_error));
						break;
				}
			} catch(Exception e) {
				// Any failure here, including a cast or navigation error, is reported instead of
				// thrown.
				ConnectorManager.notificarExcepcion(e);
			}

		}
	}
	
}
