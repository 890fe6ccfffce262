/*
 * Drives the user registration screen: it builds a form of country, phone, nickname and ambassador
 * from the fragment arguments and the ambassador and country lists held by ChadApplication, checks
 * it, and then runs two background tasks in order. The register button triggers
 * ValidatePhoneOperation, which asks the server about the phone and stores phoneResponse and
 * mustValidate. Depending on mustValidate, it either starts RegisterOperation at once or first
 * shows a confirmation dialog whose continue button starts it. RegisterOperation builds a Usuario
 * from the form and opens ValidationFragment, opens MainActivity or shows an error, depending on
 * the integer result. A broadcast receiver registered while the fragment lives can change the
 * selected ambassador at any time.
 */
package com.cysavik.CysaVik.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.MainActivity;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.SplashActivity;
import com.cysavik.CysaVik.WebActivity;
import com.cysavik.CysaVik.base.entity.CodEmbajador;
import com.cysavik.CysaVik.base.entity.Pais;
import com.cysavik.CysaVik.base.entity.Usuario;
import com.cysavik.CysaVik.commands.WSCommandManager;
import com.cysavik.CysaVik.commands.XMPPCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.fragment.common.SpinnerDefaultValue;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.XMPPService;
import com.cysavik.CysaVik.utils.C2WAsyncTask;
import com.cysavik.CysaVik.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Ventana principal de registro
 * 
 */
public class RegisterFragment extends SherlockFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener 
{
	private static String TAG = "CysaVik-RegisterFragment";
	//Entradas del formulario de registro
	
	/**
	 * Campo de entrada del número de teléfono
	 */
	private EditText editPhone;
	
	/**
	 * Campo de entrada del nickname (nombre) del usuario
	 */
	private EditText editName;
	
	/**
	 * Campo de entrada del número de teléfono del embajador del usuario
	 */
	private EditText phoneAmbassador;
	
	/**
	 * Contiene en pais por defecto
	 */
	private String countryCode;
	
	/**
	 * Identificador único del dispositivo de usuario
	 */
	private String deviceId;
	
	/**
	 * Número de teléfono que devuelve el servidor al validar el teléfono de usuario
	 */
	private String phoneResponse;
	
	/**
	 * Campo de entrada del embajador que recomendó el uso de la aplicación al usuario
	 */
	private SpinnerDefaultValue spinnerAmbassador;
	
	/**
	 * Campo de entrada del país de residencia del usuario
	 */
	private SpinnerDefaultValue spinnerCountry;
	
	/**
	 * Contenedor global de la vista actual
	 */
	private View view;
	
	/**
	 * Objeto {@link Button} de aceptar el formulario
	 */
	private Button registerButton;
	
	/**
	 * Texto que abre las condiciones de uso al pulsarlo
	 */
	private TextView textConditions;
	
	/**
	 * Checkbox de la aceptación de las condiciones de uso
	 */
	private CheckBox checkConditions;
	
	/**
	 * Lista de embajadores
	 */
	private ArrayList<CodEmbajador> ambList;
	
	/**
	 * Receptor del embajador referido
	 */
	private MessageBroadcastReceiver msgReceiver;
	
	/**
	 * Vista que contiene el formulario
	 */
	private ScrollView scroll;
	
	/**
	 * Tarea de registro en curso
	 */
	private RegisterOperation task;
	
	/**
	 * Inflates the layout and fills every field from the arguments Bundle, so getArguments() must
	 * not be null here. When ChadApplication holds no countries, it shows a blocking alert instead
	 * of filling the country spinner. The click and selection listeners set here (this for the
	 * button and both spinners) are what later start validation and toggle the ambassador phone
	 * field.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		view = inflater.inflate(getLayout(), container, false);
		scroll = (ScrollView) view.findViewById(R.id.scrollView1);

		// Both cached values are cleared on each view creation, so getDeviceId recomputes the id
		// and mapUser falls back to the typed phone until a new validation answer arrives.
		this.deviceId=null;
		phoneResponse = null;
		
		Bundle args = getArguments();
		// A "codPais" key in the arguments discards any "countryCode" argument, which makes the
		// code further down fall back to the device locale language.
		countryCode = args.getString("countryCode");
		if (args.containsKey("codPais"))
			countryCode = null;

		// Ambassadors passed in the arguments take priority, and the application-wide list is used
		// only when none were passed.
		ambList = (ArrayList<CodEmbajador>) args.getSerializable("ambList");
		if (ambList == null)
		{
			ambList = new ArrayList<CodEmbajador>();
			ambList = ChadApplication.getAmbassadors();
		}
		
		editPhone = (EditText)view.findViewById(R.id.edit_phone);
		if (args.containsKey("telefono"))
			editPhone.setText(args.getString("telefono"));
		
		editName = (EditText)view.findViewById(R.id.edit_name);
		if (args.containsKey("nick"))
			editName.setText(args.getString("nick"));
		
		spinnerAmbassador = (SpinnerDefaultValue) view.findViewById(R.id.spinner_embajador);

		spinnerAmbassador.setOnItemSelectedListener(this);
		spinnerAmbassador.setAdapter(new ArrayAdapter<CodEmbajador>(getSherlockActivity(), android.R.layout.simple_spinner_dropdown_item, ambList));
		
		phoneAmbassador = (EditText)view.findViewById(R.id.edit_embajador_number);
		
		// An explicit numeric "embajador" argument wins over the referral code: its text goes into
		// the ambassador phone field and the spinner is put on position 0. The referral lookup
		// below runs only when no such argument exists and the referral code is above -1.
		if (args.containsKey("embajador") && StringUtils.isInteger(args.getString("embajador")))
		{
			phoneAmbassador.setText(args.getString("embajador"));
			spinnerAmbassador.setSelection(0);
		}
		else if (ChadApplication.referreralEmbajador > -1)
		{
			// Linear search for the first ambassador whose code equals the referral code; if none
			// matches, the spinner keeps its default selection.
			for (int i=0; i<ambList.size(); i++)
			{
				CodEmbajador emb = ambList.get(i);
				if (emb.getCodEmbajador() == ChadApplication.referreralEmbajador)
				{
					spinnerAmbassador.setSelection(i);
					break;
				}
			}
		}
	
		spinnerCountry = (SpinnerDefaultValue) view.findViewById(R.id.spin_country);
		HashMap<String, Pais> paises = ChadApplication.getCountries();

		ArrayList<Pais> countries = new ArrayList<Pais>();
		// With no countries available, the local database is deleted and a non-cancelable alert is
		// shown. Its OK button closes the settings and main activities if ChadApplication holds
		// them, finishes this activity and starts SplashActivity. In this branch the country
		// spinner gets no adapter, so validateForm will report that no country is selected.
		if ( paises == null || paises.size() == 0 )
		{
			final String messageAlert = getString(R.string.alert_space_insuficient);

			final DBManager dbManager = DBManager.getInstance();
			dbManager.deleteDatabase();

			FragmentManager fm = getSherlockActivity().getSupportFragmentManager();
			DialogFragment dialog = new DialogFragment() {
				@Override
				public Dialog onCreateDialog(Bundle savedInstanceState) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(getString(R.string.app_name))
							.setMessage(messageAlert)
							.setPositiveButton(getString(android.R.string.ok), 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dismiss();
											try {
												Intent registerIntent = new Intent(getActivity(), SplashActivity.class);
												if(ChadApplication.INSTANCE.getSettingsActivity() != null){
													ChadApplication.INSTANCE.getSettingsActivity().finish();
												}
												if(ChadApplication.INSTANCE.getMainActivity() != null){
													ChadApplication.INSTANCE.getMainActivity().finish();
												}							
												getActivity().finish();
												// Any exception while finishing or restarting is
												// swallowed, so the dialog simply closes if the
												// activity is already gone.
												startActivity(registerIntent);
											} catch (Exception e) { }											
										}
									});
					return builder.create();
				}
			};
			dialog.setCancelable(false);
			dialog.show(fm, "DELETE_DIALOG_FRAGMENT");
		}
		else
		{
			countries.addAll(paises.values());

			// Sorting relies on Pais being Comparable; the index looked up below refers to this
			// sorted order, not to map order.
			Collections.sort(countries);

			spinnerCountry.setOnItemSelectedListener(this);
			spinnerCountry.setAdapter(new ArrayAdapter<Pais>(getSherlockActivity(), android.R.layout.simple_spinner_dropdown_item, countries));

			// The locale language code is used as a country key after lowercasing. For example, a
			// device language of "es" looks up paises.get("es"). If no entry exists, pos stays -1
			// and no selection is made.
			if (countryCode == null)
				countryCode = Locale.getDefault().getLanguage();
			int pos = -1;
			if (countryCode != null)
			{
				Pais c = paises.get(countryCode.toLowerCase());
				if (c != null)
					pos = countries.indexOf(c);
			}
			if (pos > -1 && pos < countries.size())
				spinnerCountry.setSelection(pos);
		}
		
		textConditions = (TextView)view.findViewById(R.id.text_conditions);
		// Opens WebActivity with the conditions URL and title taken from string resources.
		textConditions.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent i = new Intent(getSherlockActivity(), WebActivity.class);
				Bundle b = new Bundle();
				b.putString("url", getResources().getString(R.string.url_conditions));
				b.putString("title", getResources().getString(R.string.com_fusiontic_condiciones_uso));
				i.putExtras(b);
				startActivity(i);
			}
		});
		
		checkConditions = (CheckBox)view.findViewById(R.id.check_conditions);
		
		registerButton = (Button) view.findViewById(R.id.btn_register);
		registerButton.setOnClickListener(this);
		
		return view;
	}
	
	/**
	 * Sets resize mode so the keyboard shrinks the window instead of covering the form, and
	 * reports the "/Registro" screen to analytics on every resume.
	 */
	@Override
	public void onResume() 
	{
		super.onResume();
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		ChadApplication.INSTANCE.sendAnalyticsTracker("/Registro");

		// Registered once, on the first resume, and unregistered in onDestroy.
		if(msgReceiver == null){
			// The null check keeps a second resume from registering a duplicate receiver; the same
			// instance is unregistered in onDestroy.
			msgReceiver = new MessageBroadcastReceiver();
			getActivity().registerReceiver(msgReceiver, new IntentFilter("com.fusiontic.cysavik.referreral_embajador"));
		}
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		activity.setTitle(getString(getFragmentTitle()));
	}
	
	/**
	 * Cancels an active RegisterOperation so its onPostExecute returns early instead of touching a
	 * destroyed fragment. Unregister failures, for example when the receiver was never registered
	 * with this activity, are reported and do not abort destruction.
	 */
	@Override
	public void onDestroy() {
		if(task != null && !task.isCancelled())
			task.cancel(true);
		if(msgReceiver != null){
			try{
				getActivity().unregisterReceiver(msgReceiver);
			}catch(Exception e){
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e, "Error al desregistrar el receiver", false);
			}
		}
		super.onDestroy();
	}
	/**
	 * Checks the fields in a fixed order (country, phone, nickname, ambassador phone, conditions
	 * checkbox). Each check runs only if the ones before it passed, so at most one error is shown
	 * and the scroll view jumps to that field. Returns true only when every check passes.
	 */
	private boolean validateForm() 
	{
		boolean res = true;
		
		if (spinnerCountry.getSelectedItemPosition() < 0)
		{
			spinnerCountry.setError(getString(R.string.com_fusiontic_debe_ingresar_pais));
			scroll.scrollTo(0, spinnerCountry.getTop());
			res = false;
		}
		else
		{
			String phone = editPhone.getText().toString().trim();
			if (phone == null || phone.trim().length() == 0)
			{
				editPhone.setError(getString(R.string.com_fusiontic_debe_ingresar_telefono));
				scroll.scrollTo(0, editPhone.getTop());
				res = false;
			}
			else
			{
				String name = editName.getText().toString().trim();
				if (name.length() == 0)
				{
					editName.setError(getString(R.string.com_fusiontic_debe_ingresar_nombre));
					scroll.scrollTo(0, editName.getTop());
					res = false;
				}
				else
				{						
					// An ambassador with code 0 needs a typed ambassador phone; any other selected
					// code passes without one.
					if (spinnerAmbassador.getSelectedItemPosition() >= 0)
					{
						CodEmbajador selectedAmbassador = (CodEmbajador)spinnerAmbassador.getSelectedItem();
						if (selectedAmbassador.getCodEmbajador() == 0 && phoneAmbassador.getEditableText().toString().trim().length() == 0)
						{
							phoneAmbassador.setError(getString(R.string.debe_ingresar_el_tel_fono_del_embajador));
							scroll.scrollTo(0, phoneAmbassador.getTop());
							res = false;
						}						
					}
  
					if ( res )
					{
						// The conditions dialog appears only after all field checks have passed.
						// Its OK button scrolls to the register button, and the method still
						// returns false, so the user must tick the box and press register again.
						if ( !checkConditions.isChecked() )
						{
							DialogFragment dialog = new DialogFragment()
							{
								@Override
								public Dialog onCreateDialog(Bundle savedInstanceState) {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());
									alertDialogBuilder.setTitle(null);
									alertDialogBuilder.setMessage(R.string.com_fusiontic_debe_aceptar_condiciones);
									alertDialogBuilder.setCancelable(false);
									alertDialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											scroll.scrollTo(0, registerButton.getTop());
											dialog.dismiss();
										}
									});
									
									return alertDialogBuilder.create();
								}};
								dialog.show(getSherlockActivity().getSupportFragmentManager(), "CONDITONSALERT");
							res=false;
						}
					}

				}	
			}
		}

		return res;
	}
	
	/**
	 * Layout and title are read through these methods so a subclass can override them; onAttach
	 * uses getFragmentTitle to set the activity title.
	 */
	protected int getLayout() 
	{
		return R.layout.fragment_register_layout;
	}
	
	public int getFragmentTitle()
	{
        return R.string.app_name;
    }

	/**
	 * Only the register button is handled. A passing form starts phone validation, and that task
	 * decides whether registration follows.
	 */
	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.btn_register:
				if (validateForm())
				{
					new ValidatePhoneOperation(this, v).execute();
				}
				break;
		}
	}
		
	@Override
	public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) 
	{
		switch (parent.getId())
		{
			case R.id.spinner_embajador:
				// The ambassador phone field is shown only for the ambassador with code 0 and gets
				// focus so the user can type immediately; any other choice hides it. This matches
				// the rule in validateForm and mapUser.
				phoneAmbassador.setVisibility(((CodEmbajador)spinnerAmbassador.getSelectedItem()).getCodEmbajador() == 0?View.VISIBLE:View.GONE);
				if (phoneAmbassador.getVisibility() == View.VISIBLE)
					phoneAmbassador.requestFocus();
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) 
	{
	}
	
	/**
	 * Sends the registration built by mapUser and reports an Integer result that onPostExecute
	 * maps to the next screen. The task is stored in the task field so onDestroy can cancel it.
	 */
	private class RegisterOperation extends C2WAsyncTask
	{
		public RegisterOperation(Fragment fragment, View v)
		{
			super(fragment, v);		
		}
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			Usuario u = mapUser();
			Object[] parameters = new Object[]{
					u
		    };
		    WSCommandManager c =  new WSCommandManager(ChadApplication.INSTANCE, parameters);
			c.init(CommandManager.ACTION.ACTION_WS_REGISTER_USER);
			// A missing result or any exception from the command becomes -3. For example, a
			// ClassCastException from a non-Integer reply is logged and yields -3, which
			// onPostExecute shows as the generic error.
			Integer resultado = null;
			try
			{
				resultado = (Integer)c.execute();
			}
			catch (NumberFormatException ne)
			{
				Log.e(TAG, "Invalid register result. " + ne);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Invalid register exception. " + e);
			}
			finally
			{
				if (resultado == null)
					resultado = -3;
			}
			
			// On result 2, four refresh jobs run in parallel: favourites, retributions, app update
			// and the XMPP group list. A campaign update through the SDK runs on this thread in
			// between. Each job is joined before returning, so the next screen opens only after
			// all of them finish. An interrupted join is ignored, and the loop moves on to the
			// next thread.
			if(resultado == 2){
				//Inicio threads paralelos
				final Thread usersThread = new Thread(new Runnable() {
					@Override
					public void run() {
						long ti = new Date().getTime();

						Object[] parameters = new Object[]{
								true
						};
						WSCommandManager c = new WSCommandManager(ChadApplication.INSTANCE, parameters);
						c.init(CommandManager.ACTION.ACTION_WS_UPDATE_FAVORITOS);
						Object res = c.execute();
						long tf = new Date().getTime();
						// A null command result would throw here, inside the worker thread only;
						// the join below still returns.
						Log.e("dev", "RES " +  CommandManager.ACTION.ACTION_WS_UPDATE_FAVORITOS + "(" + (tf - ti) + "): " + res.toString() );

					}
				});

				final Thread retributionsThread = new Thread(new Runnable() {
					@Override
					public void run() {
						long ti = new Date().getTime();

						Object[] parameters = new Object[]{
							true
                        };
						WSCommandManager c = new WSCommandManager(ChadApplication.INSTANCE, parameters);
						c.init(CommandManager.ACTION.ACTION_WS_UPDATE_RETRIBUTIONS);
						Object res = c.execute();
						long tf = new Date().getTime();

					}
				});

				com.cysavik.c2wsdk.sdk.C2WSDK.updateCampaigns(ChadApplication.INSTANCE.initUserSDK());
                final Thread appUpdateThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long ti = new Date().getTime();

                        Object[] parameters = new Object[]{
                                true
                        };
                        WSCommandManager c = new WSCommandManager(ChadApplication.INSTANCE, parameters);
                        c.init(CommandManager.ACTION.ACTION_WS_UPDATE_APP);
                        Object res = c.execute();
                        long tf = new Date().getTime();
                    }
                });

                final Thread groupsThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long ti = new Date().getTime();

                        Object[] params = new Object[]{XMPPService.INSTANCE};

						XMPPCommandManager sms = new XMPPCommandManager(ChadApplication.INSTANCE, params);
						sms.init(CommandManager.ACTION.ACTION_XMPP_GROUP_LIST);
                        sms.execute();

                        long tf = new Date().getTime();

                    }
                });

				// Esperar resultados de los threads ...
				final ArrayList<Thread> pendingThreads = new ArrayList<Thread>();
				pendingThreads.add(usersThread);
				pendingThreads.add(retributionsThread);
				pendingThreads.add(appUpdateThread);
				pendingThreads.add(groupsThread);

				usersThread.start();
				retributionsThread.start();
				appUpdateThread.start();
				groupsThread.start();

				for(Thread thread : pendingThreads){
					try {
						thread.join();
					}catch (InterruptedException e) {
					}
				}
			}
			return resultado;
		}
		
		/**
		 * The integer result picks the next step: 1 replaces the container with
		 * ValidationFragment, 2 opens MainActivity and finishes this activity, and anything else
		 * (including -3) shows an error dialog. The dialog's OK button moves focus and scroll back
		 * to the nickname field.
		 */
		@Override
		protected void onPostExecute(Object resultado) 
		{
			try
			{
				super.onPostExecute(resultado);
				
				// A cancelled task stops here, so no fragment transaction or dialog runs after
				// onDestroy.
				if (isCancelled()) return;

				switch ((Integer)resultado) 
				{
					case 1:
						FragmentTransaction ft10 = getFragmentManager().beginTransaction();
						ft10.replace(R.id.container, new ValidationFragment());
						ft10.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft10.commit();
						break;
					
					case 2: // ok validado
						Intent i = new Intent(getActivity(), MainActivity.class);
						startActivity(i);
						getSherlockActivity().finish();
						
						break;

					default:
						final int message = R.string.com_fusiontic_se_ha_producido_error;

						DialogFragment dialog = new DialogFragment()
						{
							@Override
						    public Dialog onCreateDialog(Bundle savedInstanceState) 
							{
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());
								
								alertDialogBuilder.setTitle(null);
								alertDialogBuilder.setMessage(message);
								alertDialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										editName.requestFocus();
										scroll.scrollTo(0, editName.getTop());
										dialog.dismiss();
									}
								});
	
								return alertDialogBuilder.create();
						    }};
							
						dialog.show(getSherlockActivity().getSupportFragmentManager(), "REGISTERALERT");
						break;
				}	
			}
			catch (Exception e)
			{
				ConnectorManager.notificarExcepcion(e);
			}
		}
		
		/**
		 * Builds the Usuario sent to the server from the current form. The phone is the
		 * server-normalised phoneResponse when validation returned one. Otherwise it is the
		 * country prefix plus the typed text with all whitespace removed: for example, prefix
		 * "+34" and text "600 11 22 33" give "+34600112233". The ambassador code defaults to 1
		 * when no ambassador is selected.
		 */
		private Usuario mapUser()
		{
			String nombre = editName.getText().toString();
			Integer codEmb = 1;
			Pais paisSelected = (Pais)spinnerCountry.getSelectedItem();
			String pais = paisSelected.getCod();
			String prefijo = paisSelected.getPrefijo();
			String phone = phoneResponse;
			if (phone == null)
				phone = (prefijo + editPhone.getText().toString()).replaceAll("\\s", "");
			String phoneEmbajador = "";
			CodEmbajador embajador = (CodEmbajador)spinnerAmbassador.getSelectedItem(); 
			if (embajador != null)
				codEmb = embajador.getCodEmbajador();
			// The ambassador phone is sent, with the same country prefix, only for ambassador code
			// 0 and non-empty text; otherwise the empty string goes through
			// formatNullStringBase64.
			if (embajador != null && embajador.getCodEmbajador() == 0 && phoneAmbassador != null && phoneAmbassador.getText().length() > 0)
				phoneEmbajador = (prefijo + phoneAmbassador.getText().toString()).replaceAll("\\s", "");
			
			Usuario user = new Usuario();
			
			user.setNombre(nombre);
			user.setUserPhone(phone);
			user.setUserPais(pais);
			user.setCodigo(String.format("%s#%s%s", user.getUserId(), user.getUserPhone(), "@messaging.example"));
			user.setCodPais(prefijo);
			user.setEstado(getResources().getString(R.string.com_fusiontic_ganandoDinero2));
			user.setRegistrado("1");
			user.setSonarCajaReg("0");
			user.setPhoneEmbajador(StringUtils.formatNullStringBase64(phoneEmbajador));

			// The device id, country, phone and name are also stored in Base64 form through
			// StringUtils, alongside the plain values set above.
			String deviceId64 = StringUtils.formatNullStringBase64(getDeviceId());
			String pais64 = StringUtils.formatNullStringBase64(pais);
			String phone64 = StringUtils.formatNullStringBase64(phone);
			String nombre64 = StringUtils.formatNullStringBase64(nombre);
			
			user.setCodEmb(codEmb.toString());

			user.setDeviceId64(deviceId64);
			user.setPhone64(phone64);
			user.setPais64(pais64);
			user.setNombre64(nombre64);
	
			return user;
		}
	}
	
	/**
	 * Asks the server whether the typed phone is valid and whether it needs confirmation, and
	 * stores the answer in the fragment's phoneResponse and in mustValidate. Its result is 0 on
	 * success and -3 otherwise.
	 */
	private class ValidatePhoneOperation extends C2WAsyncTask 
	{
		private View view;
		/**
		 * Starts at 1 and keeps that value unless the server answer contains "mustValidate". With
		 * the default, the confirmation dialog without SMS text is shown.
		 */
		private Integer mustValidate;
		
		public ValidatePhoneOperation(Fragment fragment, View v)
		{
			super(fragment, v);		
			view = v;
			mustValidate = 1;
		}
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			Integer resultado = -3;
			String countryCode = null;
			String phoneNumber = null;			
			try
			{
				// Any failure reading the country, for example no selected item, is reported and
				// leaves countryCode null, so the server call below is skipped and -3 is returned.
				Pais paisSelected = (Pais)spinnerCountry.getSelectedItem();
				countryCode = paisSelected.getCod();
				phoneNumber = paisSelected.getPrefijo() + editPhone.getText().toString();
				phoneNumber = phoneNumber.replaceAll("\\s", "");
			}
			catch (Exception e)
			{
				ConnectorManager.notificarExcepcion(e);
			}

			if (countryCode != null && phoneNumber != null)
			{
				String deviceId64 = StringUtils.formatNullStringBase64(getDeviceId());

				JSONObject json = ConnectorManager.validatePhone(ChadApplication.INSTANCE, countryCode, StringUtils.formatNullStringBase64(phoneNumber), deviceId64);
					
				if (json != null)
				{
					try
					{
						// Success needs both "code" equal to 0 and a "respObj" object. A missing
						// "code" reads as -3 and fails the test. Inside respObj, a missing "phone"
						// clears phoneResponse, so mapUser falls back to the typed number.
						if (json.optInt("code", -3) == 0 && json.has("respObj"))
						{
							resultado = 0;
							JSONObject res = json.getJSONObject("respObj");
							if (res != null)
							{
								phoneResponse = res.has("phone") ? res.getString("phone") : null;
								
								mustValidate = res.optInt("mustValidate", 1);
							}
						}
					}
					catch (Exception e)
					{
						ConnectorManager.notificarExcepcion(e);
					}
				}
			}
				
			return resultado;
		}
		
		/**
		 * Routes on mustValidate after a successful check: 0 registers immediately, 2 shows the
		 * confirmation dialog with the SMS wording, and 1 or any other value shows the wording
		 * without SMS. A failed check shows a plain error dialog and registers nothing.
		 */
		@Override
		protected void onPostExecute(Object resultado) 
		{
			try
			{
				super.onPostExecute(resultado);
				
				if (isCancelled()) return;

				if ((Integer)resultado == 0)
				{
					if ( mustValidate==0 )
					{
						task = new RegisterOperation(RegisterFragment.this, view);
						task.execute();
					}
					else if ( mustValidate==1 )
						showSMSAlert(view, false);
					else if ( mustValidate==2 )
						showSMSAlert(view, true);
					else
						showSMSAlert(view, false);
				}
				else
				{
					DialogFragment dialog = new DialogFragment()
					{
						@Override
					    public Dialog onCreateDialog(Bundle savedInstanceState) 
						{
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getSherlockActivity());
							
							alertDialogBuilder.setTitle(null);
							alertDialogBuilder.setMessage(R.string.com_fusiontic_se_ha_producido_error);
							alertDialogBuilder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) 
								{
									dialog.dismiss();
								}
							});
	
							return alertDialogBuilder.create();
					    }};
						
					dialog.show(getSherlockActivity().getSupportFragmentManager(), "REGISTERALERT");
				}
			}
			catch (Exception e)
			{
				ConnectorManager.notificarExcepcion(e);
			}
		}
	}

	/**
	 * Shows a non-cancelable confirmation of the phone number. Continue starts RegisterOperation,
	 * and the change-number button scrolls back to the phone field and focuses it without
	 * registering.
	 */
	private void showSMSAlert(final View v, final boolean needSmsText)
	{
		DialogFragment smsAlert = new DialogFragment()
		{
			@Override
		    public Dialog onCreateDialog(Bundle savedInstanceState) 
			{
				// The displayed number is the server's phoneResponse when present, else the raw
				// typed text. Either one is formatted with the selected country prefix by
				// StringUtils.getFormattedPhoneNumber.
				String prefix = ((Pais)spinnerCountry.getSelectedItem()).getPrefijo();
				
				String phone = phoneResponse;
				if (phone == null)
					phone = editPhone.getEditableText().toString();
				
				String phoneFormatted = StringUtils.getFormattedPhoneNumber(phone, prefix);

				String messageText = getResources().getString(R.string.register_confirmation_number_without_sms, "", phoneFormatted);
				// Both messages get an empty string as the first format argument and the formatted
				// phone as the second; needSmsText only picks which resource is used.
				if ( needSmsText )
					messageText = getResources().getString(R.string.register_confirmation_number, "", phoneFormatted);
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
								
				alertDialogBuilder.setCancelable(false);
				alertDialogBuilder.setTitle(R.string.app_name);
				alertDialogBuilder.setMessage(messageText);
				alertDialogBuilder.setPositiveButton(R.string.register_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
						task = new RegisterOperation(RegisterFragment.this, v);
						task.execute();
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.register_change_number, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
						scroll.scrollTo(0, editPhone.getTop());
						editPhone.requestFocus();
						dialog.dismiss();
					}
				});
	
				return alertDialogBuilder.create();
		    }};
			
			smsAlert.setCancelable(false);
			smsAlert.show(getSherlockActivity().getSupportFragmentManager(), "SMSALERT");
	}
	
	/**
	 * Computes the device id once and caches it in the deviceId field. If the computation throws,
	 * the exception is reported and null is returned, and later calls retry.
	 */
	private String getDeviceId()
	{
		if(this.deviceId ==null)
		{
			try
			{
				final TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
	
				// String concatenation turns a null value from the telephony or settings call into
				// the text "null", so hashCode never hits a null reference.
				final String tmDevice = "" + tm.getDeviceId();
				final String tmSerial = "" + tm.getSimSerialNumber();
				final String androidId = "" + Settings.Secure.getString(getSherlockActivity().getContentResolver(),
																Settings.Secure.ANDROID_ID);
	
				// The UUID's high 64 bits come from the Android id hash, and its low bits combine
				// the device-id hash shifted left by 32 with the SIM serial hash, ORed in. The
				// same three inputs always produce the same id string.
				final UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
				deviceId = deviceUuid.toString();
			}
			catch(Exception e)
			{
				ConnectorManager.notificarExcepcion(e);
			}
		}
		return this.deviceId;
	}

	/**
	 * Receptor del aviso de embajador referido: selecciona el embajador recibido en el spinner
	 * 
	 */
	class MessageBroadcastReceiver extends BroadcastReceiver{
		private static final String TAG = "CysaVik-RegisterFragment-MessageBroadcastReceiver";
		/**
		 * Handles only the referral action. It selects the first ambassador whose code equals the
		 * "embajadorId" extra, which defaults to -1 when absent. Any exception, for example when
		 * the view is gone, is reported and does not reach the caller.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			
			try{
				String action = intent.getAction();
				
				if(("com.fusiontic.cysavik.referreral_embajador".equals(action))){
					int embajadorId = intent.getIntExtra("embajadorId", -1);
					for (int i=0; i<ambList.size(); i++)
					{
						CodEmbajador emb = ambList.get(i);
						if (emb.getCodEmbajador() == embajadorId)
						{
							spinnerAmbassador.setSelection(i);
							break;
						}
					}							
				}
			}catch(Exception e){
				ConnectorManager.notificarExcepcion(e, false);
			}
		}
		
	}
}
