/*
 * Downloads daily retribution records from the server and stores them in the database, at most
 * once per calendar day unless force is set. A static flag stops overlapping runs. The run reports
 * connectivity, checks the day stamp in preferences, builds a since-date from the newest stored
 * record, fetches, and clears the table first on a forced run. It then inserts the records, and on
 * code 0 stamps today and broadcasts INCOME_UPDATED_RECEIVED.
 */
package com.cysavik.CysaVik.commands.ws;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.cysavik.CysaVik.base.entity.Retribucion;
import com.cysavik.CysaVik.commands.base.Command;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.MapperManager;
import com.cysavik.CysaVik.utils.C2WLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class WSRetribucionesCommand extends Command {
	private Integer resultado;
	private boolean force;
	/**
	 * A plain static field, so all instances share it; it is cleared in the finally block below
	 * and again in postExecute.
	 */
	public static boolean downloadingRetribuciones = false;

	public WSRetribucionesCommand(Context context, Object... params) {
		super(context);
		// params[0] must be a non-null Boolean, otherwise unboxing or the cast throws.
		this.force = ((Boolean) params[0]).booleanValue();
	}

	@Override
	public void execute() {
		// si ya se están descargando retribuciones se sale
		if (downloadingRetribuciones) {
			ConnectorManager.notificarTexto(
					context, 
					"WSRetribucionesCommand: ERROR_UNKNOWN ConnectivityManager 1");
			// Returns without changing the result or the flag, which belongs to the run already in
			// progress.
			return;
		}
		
		C2WLog.e(TAG, "downloadingRetribuciones arrancado");
		downloadingRetribuciones = true;
		
		ConnectivityManager c = (ConnectivityManager) this.
				getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (c == null) {
			this.resultado = Integer.valueOf(-3);
			ConnectorManager.notificarTexto(
					context, 
					"WSRetribucionesCommand: ERROR_UNKNOWN ConnectivityManager 2");
		} else {
			c.getActiveNetworkInfo();
			NetworkInfo info = c.getActiveNetworkInfo();
	
			// A missing or down network sets -3 and reports it, but execution goes on to the
			// download below.
			if ((info == null) || (!info.isConnected()) || (!info.isAvailable())) {
				this.resultado = -3;
				boolean infoIsNull = false;
				boolean infoIsConnected = false;
				boolean infoIsAvailable = false;
				// When info is null the connected and available flags in the message stay false.
				if(info == null){
					infoIsNull = true;
				}else{
					if(info.isConnected()){
						infoIsConnected = true;
					}
					if(info.isAvailable()){
						infoIsAvailable = true;
					}
				}
				
				ConnectorManager.notificarTexto(
						context, 
						"WSRetribucionesCommand: ERROR_UNKNOWN ConnectivityManager 3" +
						" - " +
						infoIsNull +
						" - " +
						infoIsConnected +
						" - " +
						infoIsAvailable);
			}
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String lastUpdateRetribuiciones = prefs.getString("private_last_update_retribuciones", null);
			DBManager dbManager = DBManager.getInstance();			
			SimpleDateFormat sdfChat = new SimpleDateFormat("dd/MM/yyyy");
			
			// Today's date, formatted as dd/MM/yyyy, is compared with the stored stamp, so a
			// non-forced run is skipped after one successful update on the same day.
			if (!this.force && sdfChat.format(new Date()).equals(lastUpdateRetribuiciones)) {
				C2WLog.i(TAG, "Retribuciones ya actualizadas anteriormente ("
						+ lastUpdateRetribuiciones + ")");
			}else {
				try {
					// obtener fecha de última retribución en BBDD
					String lastRetribution = null;
					try {
						// A forced run sends a null since-date; otherwise the newest stored
						// record's date is sent.
						if (!this.force) {
							SimpleDateFormat sdf3 = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");
							lastRetribution = dbManager.getLastRetribution();
							if (lastRetribution != null && lastRetribution.trim().length() > 0) {
								// Converts the database format yyyy-MM-dd HH:mm:ss to dd/MM/yyyy;
								// a parse failure jumps to the catch, so nothing is downloaded.
								lastRetribution = sdfChat.format(sdf3
										.parse(lastRetribution));
							}
						}

						JSONObject rObj = ConnectorManager.getRetribucionesDiarias(getApplication(), lastRetribution);

						if (rObj == null) {
							C2WLog.w(TAG, "JSONObject null");
							this.resultado = -3;
							// This return is inside the try, so the finally still clears the flag.
							return;
						}
						if (rObj.getInt("code") == -3) {
							C2WLog.w(TAG, "JSONObject error");
							this.resultado = -3;
							return;
						}
						// The table is emptied only on a forced run with code 0 or 1, and before
						// the insert, so a forced run replaces its contents.
						if (force && (rObj.getInt("code") == 0 || rObj.getInt("code") == 1)) {
							// se limpia la tabla de retribuciones antes de
							// insertar las nuevas
							dbManager.cleanRetribucion();
						}

						ArrayList<Retribucion> cList = MapperManager
								.mapRetribucionDiaria(rObj);

						if (cList.size() > 0)
							dbManager.addRetribucion(cList);

						// Code 1, also the default when "code" is missing, stores records but
						// neither stamps nor broadcasts, so a later run the same day fetches
						// again; only code 0 does both.
						if (rObj.optInt("code", 1) != 1) {
							if ((rObj.optInt("code", 1) == 0)) {
								SharedPreferences.Editor prefEditor = prefs.edit();
								prefEditor.putString("private_last_update_retribuciones", sdfChat.format(new Date()));
								prefEditor.commit();

								// se avisa que se han actualizado la retribuciones
								Intent i = new Intent(IntentConstants.INCOME_UPDATED_RECEIVED);
								sendBroadcast(i);
							}
						}
					} catch (Exception e) {
						// Errors are logged only and the result keeps its current value.
						C2WLog.e(TAG, "Error updating retribuciones: " + e.getMessage());
					}
				}finally {
					downloadingRetribuciones = false;
				}
				C2WLog.e("CysaVik", "downloadingRetribuciones terminado");
			}
		}
	}

	@Override
	public void preExecute() {
		this.resultado = Integer
				.valueOf(0);
	}

	@Override
	public Object postExecute() {
		// Clears the flag again, also covering runs that skipped the download because the stamp
		// matched today.
		downloadingRetribuciones = false;
		return this.resultado;
	}

}
