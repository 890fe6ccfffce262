/*
 * Screen where the user enters the SMS validation code after registering. A static countdown timer
 * hides the resend and modify-registration buttons until it expires. Its remaining time and
 * finished flag are static, so a recreated view resumes the countdown instead of restarting it.
 * While resumed, a broadcast receiver fills the code field from an incoming SMS. Validating sends
 * the code to the web service and, on success, runs several refresh requests before opening the
 * main activity; modifying registration wipes stored user data and hands the old phone, country
 * code, name and ambassador number to a new RegisterFragment.
 */
package com.cysavik.CysaVik.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.MainActivity;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.broadcast.SMSRegisterListener;
import com.cysavik.CysaVik.commands.WSCommandManager;
import com.cysavik.CysaVik.commands.XMPPCommandManager;
import com.cysavik.CysaVik.commands.base.CommandManager.ACTION;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.XMPPService;
import com.cysavik.CysaVik.utils.Base64Coder;
import com.cysavik.CysaVik.utils.C2WAsyncTask;
import com.cysavik.CysaVik.utils.C2WLog;
import com.cysavik.CysaVik.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment para la validacion SMS del usuario.
 * 
 */
public class ValidationFragment extends SherlockFragment {
	/**
	 * 2 * 1000 * 60 + 30 * 1000 = 150000 ms, so resending is offered after two and a half minutes.
	 */
	private static final int DEFAULT_RESMS_TIME = 2 * 1000 * 60 + 30 * 1000;
	/**
	 * Remaining milliseconds, overwritten on every tick, so a new view restarts the timer from the
	 * saved remainder rather than from the full wait.
	 */
	private static long restUntilFinished = DEFAULT_RESMS_TIME;
	/**
	 * Set by the timer's onFinish and cleared by the resend button; while true, countdown() shows
	 * the buttons at once instead of starting a timer.
	 */
	private static boolean finished = false;
	private EditText validationCode;
	private SMSValidationBroadcastReceiver smsReceiver;
	private final String TAG = "CysaVik";

	private Button btnModifRegistro;
	private Button btnReSMS;
	private Button btnValidate;

	private TextView textSend;
	private TextView textCount;
	/**
	 * Single shared timer; countdown() cancels the previous instance before creating a new one, so
	 * two timers never write restUntilFinished at the same time.
	 */
	private static SMSCountdownTimer countdownTimer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_validation_layout, container, false);
		btnModifRegistro = (Button) view.findViewById(R.id.btn_modificar_registro);
		btnModifRegistro.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ModificateOperation task = new ModificateOperation(ValidationFragment.this, v);
				task.execute();
			}
		});
		btnReSMS = (Button) view.findViewById(R.id.btn_re_sms);
		btnValidate = (Button) view.findViewById(R.id.btn_validate);
		btnValidate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only rejects an empty or blank code; whether the code is correct is decided by
				// the server in ValidateOperation.
				if (validateForm()) {
					ValidateOperation task = new ValidateOperation(ValidationFragment.this, v);
					task.execute();
				} else {
					validationCode.requestFocus();
					validationCode.setError(getResources().getString(R.string.com_fusiontic_codigoNoValido));
				}
			}
		});

		validationCode = (EditText) view.findViewById(R.id.validation_code);

		textSend = (TextView) view.findViewById(R.id.textSend);
		textCount = (TextView) view.findViewById(R.id.textCountdown);

		// Must run after the buttons and textCount are looked up, because enableSMS and the
		// SMSCountdownTimer constructor both touch them.
		countdown();

		String phoneFormatted = StringUtils.getFormattedPhoneNumber(ChadApplication.INSTANCE.getUser_2().getUserPhone(),
				ChadApplication.INSTANCE.getUser_2().getCodPais());
		textSend.setText(getString(R.string.register_confirmation_number, "", phoneFormatted));
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Envio google analytics
		ChadApplication.INSTANCE.sendAnalyticsTracker("/ValidacionSMS");

		// The same receiver is reused across resumes; it is registered here and unregistered in
		// onPause, so codes are only received while the fragment is in the foreground.
		if (smsReceiver == null) {
			smsReceiver = new SMSValidationBroadcastReceiver();
		}
		getActivity().registerReceiver(smsReceiver, new IntentFilter(IntentConstants.SMS_VALIDATION_RECEIVED));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(smsReceiver);
	}

	/**
	 * With finished set, the buttons are shown straight away; otherwise they are hidden and a
	 * timer is started from restUntilFinished.
	 */
	private void countdown() {
		if (finished) {
			enableSMS(true);
		} else {
			enableSMS(false);
			if (countdownTimer != null) {
				countdownTimer.cancel();
			}
			// On first display this counts 150000 ms in 1 s ticks; if an earlier view had reached
			// 90000 ms, the new timer counts down from 90000.
			countdownTimer = new SMSCountdownTimer(restUntilFinished, 1000);
			countdownTimer.start();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		activity.setTitle(getString(getFragmentTitle()));
	}

	public int getFragmentTitle() {
		return R.string.com_fusiontic_validacion;
	}

	/**
	 * Validacion del formulario de registro.
	 * 
	 * @return True si validado correctamente
	 */
	private boolean validateForm() {
		// For input "  " the trimmed length is 0, so the result is false and the field is given an
		// error instead of starting a request.
		return (validationCode.getText().toString().trim().length() > 0);
	}

	private class ValidateOperation extends C2WAsyncTask {
		public ValidateOperation(Fragment fragment, View v) {
			super(fragment, v);
		}

		@Override
		protected Object doInBackground(Object... params) {
			Integer resultado;
			String code = validationCode.getText().toString();

			Object[] parameters = { code };

			WSCommandManager wsCommandManager = new WSCommandManager(ChadApplication.INSTANCE, parameters);
			wsCommandManager.init(ACTION.ACTION_WS_VALIDATION_USER);
			resultado = (Integer) wsCommandManager.execute();

			// 0 means the code was accepted, the same value that onPostExecute treats as
			// successful activation.
			if (resultado == 0) {
				// Each refresh request gets its own thread, so the requests overlap; each thread
				// logs how long its request took and what it returned.
				Thread usersThread = new Thread(new Runnable() {
					@Override
					public void run() {
						long ti = new Date().getTime();
						Object[] parameters = { true };
						WSCommandManager wsCommandManager = new WSCommandManager(ChadApplication.INSTANCE, parameters);
						wsCommandManager.init(ACTION.ACTION_WS_UPDATE_FAVORITOS);
						Object res = wsCommandManager.execute();
						long tf = new Date().getTime();
						Log.e("TOMAS", "RES " + ACTION.ACTION_WS_UPDATE_FAVORITOS + "(" + (tf - ti) + "): " + res.toString());
					}
				});

				Thread retributionsThread = new Thread(new Runnable() {
					@Override
					public void run() {
						long ti = new Date().getTime();
						Object[] parameters = { true };
						WSCommandManager wsCommandManager = new WSCommandManager(ChadApplication.INSTANCE, parameters);
						wsCommandManager.init(ACTION.ACTION_WS_UPDATE_RETRIBUTIONS);
						Object res = wsCommandManager.execute();
						long tf = new Date().getTime();
						Log.e("TOMAS", "RES " + ACTION.ACTION_WS_UPDATE_RETRIBUTIONS + "(" + (tf - ti) + "): " + res.toString());
					}
				});
				
				// Runs on the task's background thread before the refresh threads are started.
				com.cysavik.c2wsdk.sdk.C2WSDK.updateCampaigns(ChadApplication.INSTANCE.initUserSDK());

				Thread appUpdateThread = new Thread(new Runnable() {
					@Override
					public void run() {
						long ti = new Date().getTime();
						Object[] parameters = { true };
						WSCommandManager wsCommandManager = new WSCommandManager(ChadApplication.INSTANCE, parameters);
						wsCommandManager.init(ACTION.ACTION_WS_UPDATE_APP);
						Object res = wsCommandManager.execute();
						long tf = new Date().getTime();
						Log.e("TOMAS", "RES " + ACTION.ACTION_WS_UPDATE_APP + "(" + (tf - ti) + "): " + res.toString());
					}
				});

				Thread groupsThread = new Thread(new Runnable() {
					@Override
					public void run() {
						long ti = new Date().getTime();
						Object[] params = { XMPPService.INSTANCE };
						XMPPCommandManager xmppCommandManager = new XMPPCommandManager(ChadApplication.INSTANCE, params);
						xmppCommandManager.init(ACTION.ACTION_XMPP_GROUP_LIST);
						Object res = xmppCommandManager.execute();
						long tf = new Date().getTime();
						Log.e("TOMAS", "RES " + ACTION.ACTION_XMPP_GROUP_LIST + "(" + (tf - ti) + "): " + res.toString());
					}
				});

				List<Thread> pendingThreads = new ArrayList<Thread>();
				pendingThreads.add(usersThread);
				pendingThreads.add(retributionsThread);
				pendingThreads.add(appUpdateThread);
				pendingThreads.add(groupsThread);

				usersThread.start();
				retributionsThread.start();
				appUpdateThread.start();
				groupsThread.start();

				// Joining every thread makes doInBackground return only after all four refreshes
				// end. An interruption is ignored and the loop moves on to the next thread. The
				// returned value is still the validation result, whatever the refreshes returned.
				for (Thread thread : pendingThreads) {
					try {
						thread.join();
					} catch (InterruptedException e) {
					}
				}
			}

			return resultado;
		}

		@Override
		protected void onPostExecute(Object resultado) {
			try {
				super.onPostExecute(resultado);

				// -1 and -6 show a dialog with a linked e-mail address, -5 marks the code as
				// invalid, 0 opens MainActivity, and any other value shows a no-connection toast.
				switch ((Integer) resultado) {
					case -1:
					case -6:

						InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(
								Context.INPUT_METHOD_SERVICE);
						// Hides the keyboard before the dialog is shown.
						imm.hideSoftInputFromWindow(getSherlockActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

						TextView message = new TextView(getSherlockActivity());
						final SpannableString s = new SpannableString(getResources().getString(R.string.message_intent_validation));
						// The addresses become tappable only together with the LinkMovementMethod
						// set on the same TextView below.
						Linkify.addLinks(s, Linkify.EMAIL_ADDRESSES);
						message.setText(s);
						message.setPadding(15, 15, 15, 15);
						message.setTextAppearance(getSherlockActivity(), android.R.style.TextAppearance_Medium);
						message.setMovementMethod(LinkMovementMethod.getInstance());
						AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
						builder.setView(message);
						builder.setNeutralButton(getResources().getString(R.string.com_fusiontic_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
							}
						});
						builder.setCancelable(true);
						AlertDialog dialog = builder.create();
						dialog.show();
						break;
					case -5: // Codigo no valido
						validationCode.setError(getResources().getString(R.string.com_fusiontic_codigoNoValido));
						break;
					case 0: // Activacion Satisfactoria

						Intent i = new Intent(ValidationFragment.this.getActivity(), MainActivity.class);
						startActivity(i);
						// Finishing the current activity keeps the back button from returning to
						// the validation screen.
						getSherlockActivity().finish();
						break;
					default:
						Toast.makeText(getSherlockActivity(), R.string.msg_no_connection, Toast.LENGTH_LONG).show();
						break;
				}
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(e);
			}
		}

	}

	/**
	 * true shows the modify and resend buttons and hides the countdown text; false does the
	 * reverse. Visibility changes are posted to the UI thread, but the click listener is set
	 * directly on the calling thread.
	 */
	protected void enableSMS(final boolean status) {
		getSherlockActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The modify button is always enabled here; only its visibility follows status.
				btnModifRegistro.setEnabled(true);
				btnModifRegistro.setVisibility(status ? View.VISIBLE : View.GONE);
				btnReSMS.setEnabled(status);
				btnReSMS.setVisibility(status ? View.VISIBLE : View.GONE);
				textCount.setVisibility(status ? View.GONE : View.VISIBLE);
			}
		});

		// The resend listener is installed only when status is true, and is removed otherwise, so
		// a hidden button cannot trigger a request.
		btnReSMS.setOnClickListener(status ? new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Restoring the full wait and clearing finished before countdown() makes it start
				// a fresh 150 s timer and hide the buttons again.
				restUntilFinished = DEFAULT_RESMS_TIME;
				finished = false;
				countdown();

				(new Thread(new Runnable() {

					@Override
					public void run() {
						Integer resultado = null;

						Object[] parameters = {};

						WSCommandManager wsCommandManager = new WSCommandManager(ChadApplication.INSTANCE, parameters);

						// Asks the server to send the SMS again without parameters; the result is
						// only logged on failure and is not shown to the user.
						wsCommandManager.init(ACTION.ACTION_WS_REQUEST_SMS);
						try {
							resultado = (Integer) wsCommandManager.execute();
							if (resultado != null) {
								return;
							}
						} catch (NumberFormatException ne) {
							C2WLog.e(TAG, "Invalid sms request result. " + ne);
						} catch (Exception e) {
							C2WLog.e(TAG, "Invalid sms request exception. " + e);
						} finally {
							if (resultado == null)
								resultado = Integer.valueOf(-3);
						}
					}
				})).start();
			}
		} : null);
	}

	/**
	 * The constructor hides both buttons and detaches the resend listener, onTick shows the
	 * seconds left and stores the remainder, and onFinish records expiry and shows the buttons if
	 * an activity is still attached.
	 */
	class SMSCountdownTimer extends CountDownTimer {
		public SMSCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			getSherlockActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					btnModifRegistro.setEnabled(false);
					btnModifRegistro.setVisibility(View.GONE);
					btnReSMS.setEnabled(false);
					btnReSMS.setVisibility(View.GONE);
					textCount.setVisibility(View.VISIBLE);
				}
			});
			btnReSMS.setOnClickListener(null);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			try {
				// Whole seconds are shown, for example 149999 ms becomes 149.
				textCount.setText(ChadApplication.INSTANCE.getString(R.string.com_fusiontic_textoSMS, millisUntilFinished / 1000));
			} catch (IllegalStateException e) {
				Log.i(TAG, e.toString());
			}
			restUntilFinished = millisUntilFinished;
		}

		@Override
		public void onFinish() {
			finished = true;
			SherlockFragmentActivity activity = getSherlockActivity();

			// The timer can outlive the fragment's activity; the static finished flag still
			// records expiry, so the next countdown() shows the buttons.
			if (activity != null) {
				enableSMS(true);
			}
		}
	}

	/**
	 * Only acts on a non-empty "autoSMS" extra, and only fills the code field; the user still has
	 * to press validate.
	 */
	class SMSValidationBroadcastReceiver extends SMSRegisterListener {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.hasExtra("autoSMS")) {
				final String codeValidation = intent.getStringExtra("autoSMS");
				if (codeValidation != null && codeValidation.length() > 0 && validationCode != null) {
					getSherlockActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							validationCode.setText(codeValidation);
						}
					});
				}
			}
		}
	}

	private class ModificateOperation extends C2WAsyncTask {

		private String codPais;
		private String telefono;
		private String nombre;
		private String embajador;

		public ModificateOperation(Fragment fragment, View v) {
			super(fragment, v);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// User fields are captured first because deleteUser and clearData below remove them.
			if (ChadApplication.INSTANCE.getUser_2() != null) {
				try {
					codPais = ChadApplication.INSTANCE.getUser_2().getCodPais();
					telefono = ChadApplication.INSTANCE.getUser_2().getUserPhone();
					// Drops the country-code prefix by length, for example codPais "34" turns
					// "34600" into "600".
					telefono = telefono.substring(codPais.length(), telefono.length());
					nombre = ChadApplication.INSTANCE.getUser_2().getNombre();
					if (ChadApplication.INSTANCE.getUser_2().getPhoneEmbajador() != null && !"".equals(ChadApplication.INSTANCE.getUser_2().getPhoneEmbajador())) {
						// The stored ambassador number is decoded first, then every occurrence of
						// the country code is removed from it.
						embajador = Base64Coder.decodeStringISO(ChadApplication.INSTANCE.getUser_2().getPhoneEmbajador());
						embajador = embajador.replace(codPais, "");
					}
				} catch (Exception e) {
					// If reading fails, the fields captured so far are kept, the rest stay null,
					// and the wipe below still runs.
					ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE,e);
				}

			}

			DBManager dbManager = DBManager.getInstance();
			dbManager.deleteUser();
			ChadApplication.INSTANCE.clearData();
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ChadApplication.INSTANCE.getApplicationContext()).edit();
			// Every key of the default preferences is removed, and the removals are saved with a
			// single commit.
			for (String key : PreferenceManager.getDefaultSharedPreferences(ChadApplication.INSTANCE.getApplicationContext()).getAll().keySet()) {
				editor.remove(key);
			}
			editor.commit();
			return 0;
		}

		@Override
		protected void onPostExecute(Object resultado) {
			try {
				super.onPostExecute(resultado);
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				RegisterFragment registerFragment = new RegisterFragment();
				Bundle args = new Bundle();

				// Null values are accepted by the Bundle, so RegisterFragment receives whatever
				// fields were captured.
				try {
					args.putString("codPais", codPais);
					args.putString("telefono", telefono);
					args.putString("nick", nombre);
					args.putString("embajador", embajador);
				} catch (Exception e) {
					ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE,e);
				}

				registerFragment.setArguments(args);

				// Replaces this fragment in the container, which leaves the validation screen for
				// the registration form.
				ft.replace(R.id.container, registerFragment);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.commit();

			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(e);
			}
		}
	}

	private String getPhone() {
		return ChadApplication.INSTANCE.getUser_2().getUserPhone();
	}

	private Object getPrefix() {
		return "+";
	}

}
