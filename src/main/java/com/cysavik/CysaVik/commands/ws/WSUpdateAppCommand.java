/*
 * Fetches the general configuration from the server and applies it locally. The installed
 * versionName is compared with the server's lastAppVersion to clear the upgrade flag or broadcast
 * an update notice. The sequential id, debug and Bugsense flags, the server sleep setting, share
 * texts, limits, request intervals, config version, impact values and user currency are then
 * updated. The first four groups each sit in their own try, so a missing or bad field there does
 * not stop the others; the later steps are guarded only by the outer JSONException catch. A static
 * flag skips overlapping runs, and postExecute always returns 0, so callers get no outcome.
 */
package com.cysavik.CysaVik.commands.ws;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.Usuario;
import com.cysavik.CysaVik.base.entity.ValorImpacto;
import com.cysavik.CysaVik.commands.base.Command;
import com.cysavik.CysaVik.constants.AppConstants;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.MapperManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUpdateAppCommand extends Command {
	
	/**
	 * Static, so it is shared by every instance; a run started while it is set returns silently.
	 */
	private static boolean downloading = false;
	
	public WSUpdateAppCommand(Context context, Object... params) {
		super(context);
	}

	@Override
	public void preExecute() {
		// sin acción
	}

	@Override
	public void execute() {
		descargarConfigGeneral();
	}
	
	@Override
	public Object postExecute() {
		// Returns 0 whatever happened during execute.
		return 0;
	}

	private void descargarConfigGeneral() {
		/* Se comprueba si está ejecutándose ya este comando */
		if (downloading)
			return;
		/* Se marca que se va a ejecutar una solicitud de configuración */
		downloading = true;

		String localAppName = null;
		Integer localAppVersion = null;
		String versionLocalStr = null;
		try {			
			try {				
				// versionName is the value compared with the server's version string below.
				localAppName = this.getBaseContext().getPackageManager().getPackageInfo(this.getBaseContext().getPackageName(), 0).versionName;
				localAppVersion = this.getBaseContext().getPackageManager().getPackageInfo(this.getBaseContext().getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException exx) {
				// These fallbacks are used only when the package info cannot be found.
				localAppName = "2.1.0";
				localAppVersion = -1;
			}

			final DBManager dbs = DBManager.getInstance();
			// The local config version is read from the parameter table by enum ordinal and sent
			// as "-1" when absent.
			String tmp = dbs.getParametroValue(AppConstants.PARAMETRO.VERSION_CONFIG.ordinal());
			if (tmp != null)
				versionLocalStr = tmp;
			else
				versionLocalStr = "-1";

			JSONObject json = ConnectorManager.descargarConfigGeneral(getApplication(),
					(TelephonyManager) this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE),
					localAppName, versionLocalStr);
			if (json != null) {
				try {
					// getString throws when lastAppVersion is missing; the catch below only logs
					// it and the following blocks still run.
					final String serverAppName = json.getString("lastAppVersion");
					final int isMandatoryUpgrade = json.optInt("mandatoryUpgrade");
					
					/**
					 * si la versión local es más vieja que la enviada por el
					 * servidor, se avisa de que hay una app nueva
					 */
					if (compareVersion(localAppName, serverAppName) >= 0) {
						// Reached when the local version is equal or newer, for example "2.1.0"
						// against "2.0.9": the parts "1" and "0" differ first, giving 1.
						SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

						SharedPreferences.Editor preferencesEditor = preferences.edit();
						preferencesEditor.putBoolean("appMandatoryUpgrade", false);
						preferencesEditor.commit();
					} else {
						// The extra is 1 for a mandatory upgrade and 2 otherwise.
						final Intent broadcast = new Intent("com.fusiontic.cysavik.update_app_new_version");

						if (isMandatoryUpgrade == 1) {
							broadcast.putExtra("appMandatoryUpgrade", 1);
						} else {
							broadcast.putExtra("appMandatoryUpgrade", 2);
						}
						sendBroadcast(broadcast);

						// The alert level is set to 2 and then overwritten with 1 when mandatory,
						// so it ends equal to the broadcast extra.
						ChadApplication.INSTANCE.setNeedAlertUpdateApp(2);
						if (isMandatoryUpgrade == 1) {
							ChadApplication.INSTANCE.setNeedAlertUpdateApp(1);
						}

					}
				} catch (JSONException ex) {
					Log.i(TAG, "App version no informada");
				}

				try {
					// optLong defaults to 0, so a missing or non-positive id leaves the stored
					// user untouched.
					final Long newSequentialId = json.optLong("sequentialId", 0);
					if (newSequentialId > 0) {
						// A null user from validateUser throws here and is caught below, skipping
						// the update.
						final Usuario tmpUser = dbs.validateUser();
						tmpUser.setSequentialId(newSequentialId.toString());
						dbs.updateSequential(tmpUser);
						ChadApplication.INSTANCE.setUser(tmpUser);
					}
				} catch (Exception e) {
					Log.i(TAG, "newSequentialId no configurado");
				}

				try {
					Integer debugApp = json.optInt("debugApp");
					Integer debugTestFlight = json.optInt("debugTestFlight");

					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
					SharedPreferences.Editor preferencesEditor = preferences.edit();

					// Values 1 and 2 both store true, and 0 removes the key only if present; any
					// other value leaves the preference as is while ChadApplication.debug still
					// takes the raw number.
					if (debugApp == 1) {
						preferencesEditor.putBoolean("debugApp", true);
						preferencesEditor.commit();						
					} else if (debugApp == 2) {
						preferencesEditor.putBoolean("debugApp", true);
						preferencesEditor.commit();						
					} else if (debugApp == 0 && preferences.contains("debugApp")) {
						preferencesEditor.remove("debugApp");
						preferencesEditor.commit();						
					}
					
					ChadApplication.debug = debugApp;
					
					if (debugTestFlight == 1) {
						preferencesEditor.putBoolean("debugTestFlight", true);
						preferencesEditor.commit();						
					} else if (debugTestFlight == 0 && preferences.contains("debugTestFlight")) {
						preferencesEditor.remove("debugTestFlight");
						preferencesEditor.commit();						
					}
					// Bugsense is reinitialised only when the value changes to a positive one, and
					// 0 closes it; negative values do neither.
					if (ChadApplication.debugBugsense != debugTestFlight
							&& debugTestFlight > 0) {
							ChadApplication.debugBugsense = debugTestFlight;
							ChadApplication.INSTANCE.initBugsense();
					} else if (debugTestFlight == 0) {
						ChadApplication.INSTANCE.closeBugSense();
					}
				} catch (Exception e) {
					Log.i(TAG, "Sin debugApp y/o debugtestFlight");
				}

				try {
					// A missing field defaults to 0, which disables server sleep.
					Integer canSleepServer = json.optInt("canSleepServer", 0);
					ChadApplication.setCanSleepServer(canSleepServer == 1);
					dbs.gestionParametro(AppConstants.PARAMETRO.CAN_SLEEP_SERVER, canSleepServer);
				} catch (Exception e) {
					Log.i(TAG, "CAN_SLEEP_SERVER no configurado");
				}

				// A null from any mapper means that field is skipped; non-null values are written
				// to the database.
				String txtCompartirApp = MapperManager.mapTextoCompartirApp(json);
				String txtCompartirAppNormal = MapperManager.mapTextoCompartirAppNormal(json);
				String txtCompartirAppShort = MapperManager.mapTextoCompartirAppShort(json);
				String txtCompartirSaldo = MapperManager.mapTextoCompartirSaldo(json);
				Double saldoMaxMensual = MapperManager.mapSaldoMaximoTotal(json);
				String participantes = MapperManager.mapMaxGroupComponents(json);
				Integer lowerInterval = MapperManager.mapRequestLowerInterval(json);
				Integer upperInterval = MapperManager.mapRequestUpperInterval(json);
				Integer versionServ = MapperManager.mapVersion(json);

				if (txtCompartirApp != null){
					dbs.gestionTextoCompartirApp(txtCompartirApp);
				}
				
				if (txtCompartirAppNormal != null){
					dbs.gestionParametro(AppConstants.PARAMETRO.TXT_SHARE_APP_NORMAL, txtCompartirAppNormal);
				}
				
				if (txtCompartirAppShort != null){
					dbs.gestionParametro(AppConstants.PARAMETRO.TXT_SHARE_APP_SHORT, txtCompartirAppShort);
				}
				
				if (txtCompartirSaldo != null){
					dbs.gestionTextoCompartirSaldo(txtCompartirSaldo);
				}
				
				if (saldoMaxMensual != null){
					dbs.gestionSaldoMaximoMensual(saldoMaxMensual);
				}
				if (participantes != null){
					dbs.gestionParametro(AppConstants.PARAMETRO.MAX_GROUP_COMPONENTS, participantes);
				}
				
				if (lowerInterval != null){
					dbs.gestionParametro(AppConstants.PARAMETRO.REQ_LOWER_INTERVAL, lowerInterval);
				}
				
				if (upperInterval != null){
					dbs.gestionParametro(AppConstants.PARAMETRO.REQ_UPPER_INTERVAL, upperInterval);
				}
				
				if (versionServ != null){
					dbs.gestionParametro(AppConstants.PARAMETRO.VERSION_CONFIG, versionServ);
				}

				ArrayList<ValorImpacto> valorImpactos = MapperManager.mapValorImpacto(json);
				// Impact values are stored and then refreshed on every run, unlike the optional
				// fields above.
				dbs.gestionValorImpactos(valorImpactos);
				dbs.actualizarValorImpacto();
				MapperManager.mapCampanasLocalizables(json);
				
				String ucurr = MapperManager.mapUserCurrency(json);
				// Null or empty currency leaves the user's currency unchanged.
				if (ucurr != null && !ucurr.equals("")){
					ChadApplication.INSTANCE.getUser_2().setUserCurrency(ucurr);
					dbs.updateUserCurrency(ucurr);
				}
			}
		} catch (JSONException e) {
			// Only JSONException is caught here; the finally clears the flag on every exit.
			Log.e(TAG, "Error in descargarConfigGeneral: " + e.getMessage());			
		} 
		finally {
			/* se marca que ya no se está descargando */
			downloading = false;
		}
	}
	
	/**
	 * Metodo que compara dos versiones de aplicacion.
	 * Ejemplo compareVersion("2.0", "2.0.1")==-1
	 * @param curVersion Version actual de aplicacion
	 * @param minVersion Version mas nueva de aplicacion
	 * @return 0 si son iguales, negativo si curVersion es mas antigua y positivo si curVersion es mas nueva
	 */
	private int compareVersion(String curVersion, String minVersion){
		int res = 0;
		try {
			String[] curVersionSplit = curVersion.split("\\.");
			String[] minVersionSplit = minVersion.split("\\.");
	
			// Only the parts both versions have are compared, and the first unequal pair decides.
			int size = Math.min(curVersionSplit.length, minVersionSplit.length);
			
			for (int i = 0; i < size; i++) {
				if (!curVersionSplit[i].equals(minVersionSplit[i]))
					return compareVersionPart(curVersionSplit[i], minVersionSplit[i]);
			}
			// When all shared parts match, the version with more parts counts as newer: "2.0"
			// against "2.0.1" gives -1.
			res = curVersionSplit.length == minVersionSplit.length ? 0
					: (curVersionSplit.length < minVersionSplit.length ? -1
							: 1);
		} catch (Exception ex) {
			// Any exception, such as a null argument, counts as equal, so the caller takes the
			// no-update branch.
			res = 0;
		}
		return res;
	}

	/**
	 * Compara un tramo de version numericamente si ambos son numeros,
	 * y como texto en otro caso.
	 */
	private int compareVersionPart(String curPart, String minPart) {
		try {
			// Numeric comparison makes "10" newer than "9", where text order would put "10" first.
			return Integer.valueOf(Integer.parseInt(curPart)).compareTo(Integer.parseInt(minPart));
		} catch (NumberFormatException ex) {
			// If either part is not an integer, plain text order is used, so "1b" against "1a" is
			// positive.
			return curPart.compareTo(minPart);
		}
	}
}
