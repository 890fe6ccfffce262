/*
 * Lets the user set push notifications for one group conversation, keyed by the "conversacion"
 * argument. onCreateView restores the checkboxes and the sound/mute icon from the conversation's
 * stored alerts value (0 off, 1 on with sound, 2 on and silenced) and its vibrate flag, then wires
 * the click listeners. The active and silenced boxes send the new alerts value to the server
 * through changeNotification. That method stores the value locally and updates the icon only after
 * the server answers code 0; otherwise it resets the boxes from the stored value. The vibration
 * box is saved only to the cached conversation and the local database.
 */
package com.cysavik.CysaVik.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.R;
import com.cysavik.CysaVik.base.entity.Conversacion;
import com.cysavik.CysaVik.base.ui.C2WFragmentList;
import com.cysavik.CysaVik.base.ui.C2WListAdapter;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.utils.C2WLog;

import org.json.JSONObject;

/**
 * Fragment that shows the content for group's settings
 */

public class GroupSettingsFragment extends C2WFragmentList {
	/**
	 * Conversation key from the arguments; it may carry an "@" suffix, and only the part before it
	 * is sent to the server as the group code. It is null when there are no arguments, which makes
	 * changeNotification show an error toast.
	 */
	String codigoConv;
	String asunto;
	Context ctx;
	
	CheckBox checkActive;
	CheckBox checkSilenced;
	CheckBox checkVibration;
	TextView txtAclaracion;
	ImageView imgMute;
	Drawable myDrawable;
	
	private SharedPreferences preferences;
	
	
	/**
	 * Log tag used for the success message in changeNotification.
	 */
	private String tag = "CysaVik";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		view = super.onCreateView(inflater, container, savedInstanceState);
		ctx = getSherlockActivity();
		
		// Missing arguments leave codigoConv null, so no state is restored and every change
		// attempt ends in an error toast.
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			codigoConv = bundle.getString("conversacion");
			asunto = bundle.getString("asunto");
			
			if (asunto != null) {
				setActionBarTitle(asunto);
			}
		} else {
			codigoConv = null;
			asunto = "";
		}
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getSherlockActivity());
		checkActive = (CheckBox) view.findViewById(R.id.checkboxGroupNotifActived);
		checkSilenced = (CheckBox) view.findViewById(R.id.checkboxGroupSilenced);
		checkVibration = (CheckBox) view.findViewById(R.id.checkboxVibracion);
		txtAclaracion = (TextView) view.findViewById(R.id.groupNotificationAclaracion);
		imgMute = (ImageView) view.findViewById(R.id.groupConfigIconMute);
		
		// Restores the screen from the cached conversation; if none is found, the boxes keep
		// whatever state the layout gives them.
		if (codigoConv != null) {
			Conversacion conv = ChadApplication.INSTANCE.getConversacion(codigoConv);
			if (conv != null) {
				int valor = 0;
				String val = conv.getAlerts();
						
				if (val != null) {
					// Alerts are stored as a numeric string, and null counts as 0 (notifications
					// off); values other than 0, 1 or 2 leave the boxes untouched.
					valor = Integer.parseInt(val);
				}
				
				if (valor == 0) {
					checkActive.setChecked(false);
					checkSilenced.setChecked(false);
					txtAclaracion.setVisibility(View.INVISIBLE);
					
					// With group alerts off, the icon follows the app-wide "notifGroups"
					// preference instead (default 2): 1 or 2 shows the sound icon, and any other
					// value, e.g. 0, shows the mute icon.
					int stateGroups = preferences.getInt("notifGroups", 2);
					
					if (stateGroups != 1 && stateGroups != 2) {
						myDrawable = getResources().getDrawable(R.drawable.muteicon);
						imgMute.setImageDrawable(myDrawable);
					} else {
						myDrawable = getResources().getDrawable(R.drawable.soundicon);
						imgMute.setImageDrawable(myDrawable);
					}
				} else if (valor == 1) {
					checkActive.setChecked(true);
					checkSilenced.setChecked(false);
					txtAclaracion.setVisibility(View.VISIBLE);
					myDrawable = getResources().getDrawable(R.drawable.soundicon);
					imgMute.setImageDrawable(myDrawable);
				} else if (valor == 2) {
					checkActive.setChecked(true);
					checkSilenced.setChecked(true);
					txtAclaracion.setVisibility(View.VISIBLE);
					myDrawable = getResources().getDrawable(R.drawable.muteicon);
					imgMute.setImageDrawable(myDrawable);
				}
				
				//comprobamos si el estado de vibracion está activo o no
				checkVibrationState();
			}
		}
		
		// Brings the dependent controls in line with the restored active state: silenced and
		// vibration can only be changed while notifications are on.
		if (checkActive.isChecked()) {
			checkSilenced.setEnabled(true);
			checkVibration.setEnabled(true);
			txtAclaracion.setVisibility(View.VISIBLE);
		} else {
			checkSilenced.setEnabled(false);
			checkVibration.setEnabled(false);
			txtAclaracion.setVisibility(View.INVISIBLE);
		}
		
		checkActive.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				if (checkActive.isChecked()) {
					checkSilenced.setEnabled(true);
					checkVibration.setEnabled(true);
					txtAclaracion.setVisibility(View.VISIBLE);
					if (checkSilenced.isChecked()) {
						changeNotification(2, 2);
					} else {
						changeNotification(2, 1);
					}
				} else {
					checkSilenced.setEnabled(false);
					// Turning notifications off also clears silenced, so turning them back on
					// later sends 1 (with sound) rather than 2.
					checkSilenced.setChecked(false);
					checkVibration.setEnabled(false);
					txtAclaracion.setVisibility(View.INVISIBLE);
					changeNotification(2, 0);
				}
			}
		});
		
		checkSilenced.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Sends a change only while notifications are active, matching the rule that this
				// box is disabled otherwise.
				if (checkActive.isChecked()) {
					if (checkSilenced.isChecked()) {
						changeNotification(2, 2);
					} else {
						changeNotification(2, 1);
					}
				}
			}
		});
		
		checkVibration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkActive.isChecked()) {
					// Vibration is local only: "1" or "0" is written to the cached conversation
					// and to the database with no server call, passing true to updateChatPushAlert
					// where the alerts path passes false.
					Conversacion conv = ChadApplication.INSTANCE.getConversacion(codigoConv);
					if (conv != null) {
						String valor = "0";
						
						if (checkVibration.isChecked()) {
							valor = "1";
						}
						conv.setAlertsVibrate(valor);
						DBManager.getInstance().updateChatPushAlert(conv, true, valor);
					}
				}
			}
		});
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		ChadApplication.INSTANCE.sendAnalyticsTracker("/GruposNotificaciones");
	}

	/**
	 * Final method to change the notification state
	 */
	private void changeNotification(final int type, final int value) {
		if(codigoConv==null){
			Toast.makeText(ctx,
					R.string.com_fusiontic_se_ha_producido_error, 
					Toast.LENGTH_LONG).show();
		} else{
			// For a key "abc@host" the group code sent is "abc".
			String[] separ = codigoConv.split("@");
			final String codeGroup = separ[0];
			if(codeGroup==null){
				Toast.makeText(ctx,
						R.string.com_fusiontic_se_ha_producido_error, 
						Toast.LENGTH_LONG).show();
			} else{
				new AsyncTask<Object, Object, Integer>(){
					
					@Override
					protected void onPreExecute() {
					}

					@Override
					protected Integer doInBackground(Object... params) {
						String tipo = Integer.toString(type);
						String valor = Integer.toString(value);
						
						// A null response and a response without an integer "code" both map to -3,
						// which onPostExecute treats as failure.
						JSONObject res = ConnectorManager.updatePushNotification(ChadApplication.INSTANCE, tipo, valor, codeGroup);
						
						if(res==null){
							return -3;
						}
						
						int iCode = res.optInt("code", -3);
						
						return iCode;
					}

					@Override
					protected void onPostExecute(Integer result) {
						try{
							// Runs on the UI thread once the request has finished.
							Conversacion conv = ChadApplication.INSTANCE.getConversacion(codigoConv);
							if(result==0){ //Todo ha ido bien
								C2WLog.i(tag, "checkbox success updated");
								
								String valor = Integer.toString(value);
								
								if (conv != null) {
									conv.setAlerts(valor);
									DBManager.getInstance().updateChatPushAlert(conv, false, valor);
								}
								
								// The fragment may have been detached while the request ran, so
								// resources and the icon are touched only while it is still added.
								if(isAdded()){
									if (value == 0) {
										int stateGroups = preferences.getInt("notifGroups", 2);
										
										if (stateGroups != 1 && stateGroups != 2) {
											myDrawable = getResources().getDrawable(R.drawable.muteicon);
											imgMute.setImageDrawable(myDrawable);
										} else {
											myDrawable = getResources().getDrawable(R.drawable.soundicon);
											imgMute.setImageDrawable(myDrawable);
										}
									} else if (value == 1) {
										myDrawable = getResources().getDrawable(R.drawable.soundicon);
										imgMute.setImageDrawable(myDrawable);
									} else if (value == 2) {
										myDrawable = getResources().getDrawable(R.drawable.muteicon);
										imgMute.setImageDrawable(myDrawable);
									}
								}
								
								//Se lanza el broadcast del cambio de notificaciones
								Intent i = new Intent(IntentConstants.CHAT_CHANGE_NOTIFICATIONS_RECEIVED);
								// Tells other screens that a chat's notification settings changed.
								getActivity().sendBroadcast(i);
								
								//comprobamos si el estado de vibración está activo o no
								checkVibrationState();
							} else{
								// On failure the stored value is unchanged, so the boxes are reset
								// from the conversation's alerts using the same 0/1/2 mapping as
								// onCreateView.
								Toast.makeText(ctx,
										R.string.com_fusiontic_se_ha_producido_error, 
										Toast.LENGTH_LONG).show();
								
								if (conv != null) {
									int valor = 0;
									String val = conv.getAlerts();
									
									if (val != null) {
										valor = Integer.parseInt(val);
									}
									
									if (valor == 0) {
										checkActive.setChecked(false);
										checkSilenced.setChecked(false);
										txtAclaracion.setVisibility(View.INVISIBLE);
									} else if (valor == 1) {
										checkActive.setChecked(true);
										checkSilenced.setChecked(false);
										txtAclaracion.setVisibility(View.VISIBLE);
									} else if (valor == 2) {
										checkActive.setChecked(true);
										checkSilenced.setChecked(true);
										txtAclaracion.setVisibility(View.VISIBLE);
									}
								}
								
								//comprobamos si el estado de vibración está activo o no
								checkVibrationState();
							}
						}catch(Exception e){
							// Any error while applying the result, e.g. a non-numeric stored
							// alerts value, is reported rather than left to propagate.
							ConnectorManager.notificarExcepcion(e);
						}
					}
				}.execute();
			}
		}
	}
	
	/**
	 * Method to check if the vibration state is active or not
	 */
	private void checkVibrationState() {
		// A null vibrate value counts as 1, so vibration shows as on by default; any other value,
		// or an unknown conversation, shows it off.
		Conversacion conv = ChadApplication.INSTANCE.getConversacion(codigoConv);
		if (conv != null) {
			int valorVibrate = 1;
			String valVibrate = conv.getAlertsVibrate();
			
			if (valVibrate != null) {
				valorVibrate = Integer.parseInt(valVibrate);
			}
			
			if (valorVibrate == 1) {
				checkVibration.setChecked(true);
			} else {
				checkVibration.setChecked(false);
			}
		} else {
			checkVibration.setChecked(false);
		}
		
	}
	  
	@Override
	protected C2WListAdapter getAdapterInstance() {
		return null;
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_group_settings_layout;
	}

	@Override
	public int getFragmentTitle() {
		return R.string.group_info;
	}
}
