/*
 * Shows a payout-request form where the user picks a foundation from a spinner or enters a PayPal
 * account twice, then sends the request for the balance and group passed in the fragment
 * arguments. onCreate reads the arguments and the shared foundation list, onCreateView wires the
 * views, and the button listener checks the payment window and validates the form. It then saves
 * the PayPal account to default SharedPreferences and runs PaymentRequestTask, whose numeric
 * result code picks the toast shown. The spinner listener records the chosen foundation id in
 * idFundacionSelected, which the click listener reads.
 */
package com.cysavik.CysaVik.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.Fundacion;
import com.cysavik.CysaVik.base.ui.C2WFragmentList;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.constants.URLConstants;
import com.cysavik.CysaVik.fragment.common.SpinnerDefaultValue;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.utils.C2WAsyncTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;

import org.json.JSONObject;

public class CollectFragment extends C2WFragmentList {

	/**
	 * Foundation list backing the spinner adapter; after onCreate it is never null, as an empty
	 * list replaces a null application list.
	 */
	private ArrayList<Fundacion> fundaciones;
	private String tag = "CysaVik";
	private Button btnPayment;
	private EditText edtPaypal;
	private EditText edtPaypalConfirm;
	
	/**
	 * Balance and group read from the arguments in onCreate and sent unchanged with the payment
	 * request.
	 */
	private String saldo;
	private String grupo;
    private SharedPreferences sharedPreferences;
    private String fundacion = "";
	
	private RadioGroup rgbtn;
	/**
	 * Id of the foundation picked in the spinner, or -1 while none is picked; -1 makes a
	 * foundation payout fail validation.
	 */
	private int idFundacionSelected;
    private RadioButton rbtnBank;
    private TextView txtFundation;
    private RadioButton rbtnFundation;
    private RadioButton rbtnPaypal;
    
    private FundacionAdapter fundacionesAdaper;
    private SpinnerDefaultValue spinFundaciones;
	
	
	@Override
	protected C2WListAdapter getAdapterInstance() {
		// No list adapter is supplied; the form uses the spinner adapter built in onCreate
		// instead.
		return null;
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_collect;
	}
	
	@Override
	public int getFragmentTitle() {
		return R.string.collect;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// getArguments must be non-null and should carry "grupo" and "saldo"; "fundacion" is
		// optional and stays "" when absent.
		grupo = getArguments().getString("grupo");
		saldo = getArguments().getString("saldo");
		if(getArguments().containsKey("fundacion"))
			fundacion = getArguments().getString("fundacion");
		
		this.fundaciones = new ArrayList<Fundacion>();
		this.idFundacionSelected = -1;
		
		this.fundaciones = ChadApplication.INSTANCE.fundaciones;
		if(this.fundaciones == null) this.fundaciones = new ArrayList<Fundacion>();
		// The adapter receives the same list object that onItemSelected indexes, so spinner
		// positions map directly to list entries.
		this.fundacionesAdaper = new FundacionAdapter(getSherlockActivity(), R.layout.spinner_fundaciones_row, this.fundaciones);
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		try {
			btnPayment = (Button)view.findViewById(R.id.btnPayment);
			edtPaypal = (EditText)view.findViewById(R.id.edtPaypal);
			edtPaypalConfirm = (EditText)view.findViewById(R.id.edtPaypalConfirm);

	        spinFundaciones = (SpinnerDefaultValue) view.findViewById(R.id.spin_fundaciones);
	        // On each selection the id is looked up by position; a position past the list end or a
	        // failing lookup leaves idFun at -1, which the click listener treats as nothing
	        // selected.
	        spinFundaciones.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> a, View v, int location,long id) {
					Fundacion f;
					int idFun = -1;
					try {
						if(CollectFragment.this.fundaciones.size() > location){
							f = CollectFragment.this.fundaciones.get(location);
							idFun = f.getIdFundacion();
						}
					} catch (Exception e) {
						ConnectorManager.notificarExcepcion(e,false);
					}
					CollectFragment.this.idFundacionSelected = idFun;
					spinFundaciones.setSelection(location);
				}
				@Override
				public void onNothingSelected(AdapterView<?> a) {}
	        
	        });
	        spinFundaciones.setAdapter(fundacionesAdaper);
			
			rgbtn = (RadioGroup) view.findViewById(R.id.rgbtn);
	        rbtnFundation = (RadioButton) view.findViewById(R.id.rbtnFundation);
	        rbtnPaypal = (RadioButton) view.findViewById(R.id.rbtnPaypal);
			
			
			// Pre-fills the PayPal field with the account saved by the last valid submit.
			if(sharedPreferences.contains("cysavik_paypal_account")){
				edtPaypal.setText(sharedPreferences.getString("cysavik_paypal_account", ""));
			}
	
	        initListeners();
		
		} catch (Exception e) {
			// Any failure while finding or wiring views is reported and the hosting activity is
			// closed, since the form cannot work without them.
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
			getActivity().finish();
		}
		
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ChadApplication.INSTANCE.sendAnalyticsTracker("/Cobrar");
	}

	
    public void initListeners(){
    	
    	// The hints toggled below are cleared while a field has focus and restored when it loses
    	// focus.
    	btnPayment.setOnClickListener(btnClickListener);
    	
    	// Hide the hint while the field has focus
    	edtPaypal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					edtPaypal.setHint("");
				else
					edtPaypal.setHint("Insert your paypal account");
			}
		});
    	edtPaypalConfirm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					edtPaypalConfirm.setHint("");
				else
					edtPaypalConfirm.setHint("Insert your paypal account");
			}
		});
		
    }
	
	
	private View.OnClickListener btnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			try {
				// Requests are refused outside the application's payment window; the toast names
				// the minimum and maximum. If the check itself throws, the error is reported and
				// nothing is sent.
				if(!ChadApplication.INSTANCE.isPaymentRequestAvailable()){
					Toast.makeText(CollectFragment.this.getActivity(), CollectFragment.this.getResources().getString(R.string.out_of_interval,ChadApplication.INSTANCE.getPaymentRequestMinimum(),ChadApplication.INSTANCE.getPaymentRequestMaximum()), Toast.LENGTH_LONG).show();
					return;
				}
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
				return;
			}

 											//0 means not valid 1 means valid
			int isValid = 1;
			int opcionselected = 0;
			
			if(rgbtn.getCheckedRadioButtonId() == -1){
				isValid = 0;
			}else if (rgbtn.getCheckedRadioButtonId()  == rbtnFundation.getId()){	
				if(idFundacionSelected == -1){
					isValid = 0;
				}
			}else if (rgbtn.getCheckedRadioButtonId() == rbtnPaypal.getId()){
				if(!(edtPaypal.length() != 0)){
					isValid = 0;
				}else{
					if(!(edtPaypalConfirm.length() != 0)){
					isValid = 0;
					}else{
												
						if(!edtPaypal.getText().toString().equals(edtPaypalConfirm.getText().toString())){
							isValid = 0;
						}
					}	
				}
			}
			
			if (isValid == 0) {

				// The dialog matches the checked option; with no option checked, the final branch
				// asks the user to choose a payment method.
				if (rgbtn.getCheckedRadioButtonId() == rbtnFundation.getId()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setMessage(getResources().getString(R.string.com_fusiontic_select_foundation));
					builder.setPositiveButton(getResources().getString(R.string.com_fusiontic_ok),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							});
					builder.setCancelable(true);
					AlertDialog dialog = builder.create();
					dialog.show();

				}else if(rgbtn.getCheckedRadioButtonId() == rbtnPaypal.getId()){
					String str_Message = "";
					
					// The first failing PayPal check picks the message: empty account, then empty
					// confirmation, then mismatch.
					if(!(edtPaypal.getText() != null && edtPaypal.length() != 0)){
						str_Message = getResources().getString(R.string.com_fusiontic_paypal_alert);
					}else if(!(edtPaypalConfirm.getText() != null && edtPaypalConfirm.length() != 0)){
						str_Message = getResources().getString(R.string.com_fusiontic_paypal_alert_confirm);
					}else if(!edtPaypal.getText().toString().equals(edtPaypalConfirm.getText().toString())){
						str_Message = getResources().getString(R.string.com_fusiontic_paypal_alert_mismatch);
					}else{
						str_Message = getResources().getString(R.string.com_fusiontic_metodoPago);
					}
					if(str_Message != ""){
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getResources().getString(R.string.app_name));
						builder.setMessage(str_Message);
						builder.setPositiveButton(getResources().getString(R.string.com_fusiontic_ok),new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog,int which) {dialog.dismiss();}});
						builder.setCancelable(true);
						AlertDialog dialog = builder.create();
						dialog.show();
					}
					
					
				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setMessage(getResources().getString(R.string.com_fusiontic_metodoPago));
					builder.setPositiveButton(getResources().getString(R.string.com_fusiontic_ok),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
								}
							});
					builder.setCancelable(true);
					AlertDialog dialog = builder.create();
					dialog.show();

				}
				

			}else 
			{
				
				//Save values in the persistence objetc
                SharedPreferences.Editor editor = sharedPreferences.edit();                
                // Preferences are committed synchronously before the request starts, so the PayPal
                // account is kept even if the request later fails. The bank account key gets the
                // same fixed string that the request sends.
                editor.putString("cysavik_bank_account", "No informado");
                editor.putString("cysavik_paypal_account", edtPaypal.getText().toString());
                editor.commit();
                
				// Option code 1 sends the selected foundation id. Any other checked option sends 3
				// with foundationId 0.
				int foundationId = 0;
				if (rgbtn.getCheckedRadioButtonId() == rbtnFundation.getId()) {
					opcionselected = 1;
					foundationId = idFundacionSelected;
				} else if (rgbtn.getCheckedRadioButtonId() == rbtnPaypal.getId()) {
					opcionselected = 3;
				} else {
					opcionselected = 3;
				}
			
			
			// The payment button is handed to the task together with the chosen option and
			// foundation.
			execute(new PaymentRequestTask(CollectFragment.this, btnPayment, opcionselected, foundationId));
			
		}}

	};	
	
	
	/**
	 * Sends the payment request off the UI thread and turns the server's numeric code into a
	 * toast.
	 */
	class PaymentRequestTask extends C2WAsyncTask{

		final int optionselected, foundationId;
		
		public PaymentRequestTask(Fragment fragment, View button, int optionSelected, int foundationId) {
			super(fragment, button);
			
			this.optionselected = optionSelected;
			this.foundationId = foundationId;
		}

		@Override
		protected Object doInBackground(Object... params) {
			JSONObject res = ConnectorManager.paymentRequest(ChadApplication.INSTANCE, saldo,"No informado", edtPaypal.getText().toString(), grupo,optionselected,foundationId);
			// A null response or one without "code" maps to -3, which onPostExecute shows as the
			// generic error.
			return (res == null) ? -3 : res.optInt("code", -3); 
		}

		@Override
		protected void onPostExecute(Object result) {
			try {
				super.onPostExecute(result,false);
		    	
		    	// Code 0 means accepted and closes the activity. -7 shows the closing-month error,
		    	// -4 the allowed interval, and any other code the generic error.
		    	switch ((Integer)result) {
					case 0:
						Toast.makeText(CollectFragment.this.getActivity(), CollectFragment.this.getResources().getString(R.string.com_fusiontic_solicitudOk), Toast.LENGTH_LONG).show();
						CollectFragment.this.getActivity().finish();
						break;
					case -7:
						Toast.makeText(CollectFragment.this.getActivity(), CollectFragment.this.getResources().getString(R.string.error_closing_month), Toast.LENGTH_LONG).show();
						break;
					case -4:
						try {
							Toast.makeText(CollectFragment.this.getActivity(), CollectFragment.this.getResources().getString(R.string.out_of_interval,ChadApplication.INSTANCE.getPaymentRequestMinimum(),ChadApplication.INSTANCE.getPaymentRequestMaximum()), Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
							Toast.makeText(CollectFragment.this.getActivity(), CollectFragment.this.getResources().getString(R.string.com_fusiontic_se_ha_producido_error), Toast.LENGTH_LONG).show();
						}
						break;
						
					default:
						Toast.makeText(CollectFragment.this.getActivity(), CollectFragment.this.getResources().getString(R.string.com_fusiontic_se_ha_producido_error), Toast.LENGTH_LONG).show();
						break;
				}
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(e);
			}
		}
		
	}
	
	
	/**
	 * Spinner adapter that draws each foundation as a name plus an image loaded from the
	 * foundations image URL.
	 */
	class FundacionAdapter extends ArrayAdapter<Fundacion>{

		//data it`s ArrayList fundaciones
		private ArrayList<Fundacion> data;
		LayoutInflater inflater;
		ImageLoader imageLoader;
		DisplayImageOptions options;

		public FundacionAdapter(Context context, int textViewResourceId,ArrayList<Fundacion> objects) {
			super(context, textViewResourceId, objects);
			this.data = objects;

			inflater = (LayoutInflater) getSherlockActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = ImageLoader.getInstance();

			// Image options: the sample drawable shows while loading, for an empty URI and on
			// failure; images are cached in memory only and fade in over 500 ms using RGB_565
			// bitmaps.
			options = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.foundation_sample)
					.showImageForEmptyUri(R.drawable.foundation_sample)
					.showImageOnFail(R.drawable.foundation_sample)
					.cacheInMemory(true).cacheOnDisk(false)
					.considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(500))
					.bitmapConfig(Bitmap.Config.RGB_565).build();

		}

		
		@Override
		public View getDropDownView(int position, View convertView,ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		/**
		 * Both the closed spinner and its drop-down use this method, which inflates a new row on
		 * every call. A null name becomes empty text, and a failed lookup is reported and the bare
		 * row is returned.
		 */
		public View getCustomView(int position, View convertView, ViewGroup parent) {

			View row = inflater.inflate(R.layout.spinner_fundaciones_row,
					parent, false);

			try {
				Fundacion f = data.get(position);
				
		        TextView nombre = (TextView) row.findViewById(R.id.fund_nombre);
		        ImageView image = (ImageView) row.findViewById(R.id.fund_image);
		        
		        if (f.getNombre() != null) {
		        	nombre.setText(f.getNombre());
		        }else{
		        	nombre.setText("");
		        }
				imageLoader.displayImage(URLConstants.URL_FOUNDATIONS_IMAGES + f.getImagen(), image,
						options);
	        
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(e,false);
			}
	
			return row;
		}	
	}
	
}
