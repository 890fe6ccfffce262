/*
 * Registers the user passed as args[0] with the server and turns the reply into an integer result.
 * A "LOGIN OK OLD" reply gives 2 and marks the user as registered "1". A "LOGIN OK" reply gives 1,
 * marks the user "0" and keeps the server's validation code. Any other reply, nonzero code or
 * exception gives -3. In both success cases the Usuario is filled from the ResultRegister, then
 * stored in the application, the database and the default SharedPreferences through
 * updateRegisterPreferences.
 */
package com.cysavik.CysaVik.commands.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.Contacto;
import com.cysavik.CysaVik.base.entity.ResultRegister;
import com.cysavik.CysaVik.base.entity.Usuario;
import com.cysavik.CysaVik.commands.base.Command;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;
import com.cysavik.CysaVik.service.MapperManager;
import com.cysavik.CysaVik.utils.C2WLog;
import com.cysavik.CysaVik.utils.DownloadUtils;

import java.io.File;

import org.json.JSONObject;

public class WSRegisterCommand extends Command {
	private Usuario user;
	private Integer resultado;
	
	public WSRegisterCommand(Context context, Object... args){
		super(context);
		// args[0] must be a Usuario: empty args or another type makes the constructor throw.
		user = (Usuario)args[0];
	}	

	@Override
	public void execute() {
		try {
			JSONObject json = ConnectorManager.registerUserV3(getApplication(), user);
			// A reply with no "code" reads as -3 and so takes the default branch.
			switch (json.optInt("code", -3)) {
			case 0:
				// A missing "respObj" or a null result string throws, and the catch below turns
				// the result into -3.
				ResultRegister res = MapperManager.mapResultRegister(json.getJSONObject("respObj"));
				if (res.getResult().equals("LOGIN OK OLD")){					
					user.setUserId(res.getIdUser());
					// The code is the user id, '#', the phone and the fixed suffix joined in that
					// order, for example id 42 and phone 600111222 give "42#600111222" followed by
					// the suffix.
					user.setCodigo(String.format("%s#%s%s", user.getUserId(),
							user.getUserPhone(), "@messaging.example"));
					user.setCodigoValidacion("00000");
					user.setSequentialId(res.getSequentialId());
					user.setRegistrado("1");
					user.setUserCurrency(res.getUserCurrency());
					user.setAvatar(res.getAvatar());
					user.setParametros(res.getParametros());

					// The user is stored before the avatar and wake-up steps, so failures in those
					// steps do not undo the registration.
					this.updateRegisterPreferences(user);

					if (user != null && user.getAvatar() != null) {
						Contacto co = ChadApplication.INSTANCE.getUserContacto();
						if (co != null) {
							File imgFile = DownloadUtils.dContactAvatar(co, co.getAvatar());
							if (imgFile != null && imgFile != null 
									&& imgFile.exists() && imgFile.length() > 100000) {
								ChadApplication.INSTANCE.updateSizeAvatar(imgFile);
							}
						}
					}
					// Failures while preparing wake-up or sleep are only logged, so the result
					// still becomes 2.
					try {
						ChadApplication.prepareWakeUp();
						ChadApplication.prepareSleepOff();
					} catch (Exception e) {
						C2WLog.e(TAG, "ERROR al llamar al prepareSleepOff: " + e.getMessage() + " --- " + e.toString());
					}

					this.resultado = Integer.valueOf(2);
				}else if (res.getResult().equals("LOGIN OK")){
					user.setUserId(res.getIdUser());
					user.setCodigo(String.format("%s#%s%s", user.getUserId(),
							user.getUserPhone(), "@messaging.example"));
					user.setCodigoValidacion(res.getCode());
					user.setSequentialId(res.getSequentialId());
					user.setRegistrado("0");
					user.setUserCurrency(res.getUserCurrency());
					user.setAvatar(res.getAvatar());
					user.setParametros(res.getParametros());
					this.updateRegisterPreferences(user);
					this.resultado = Integer.valueOf(1);
				} else {
					this.resultado = Integer.valueOf(-3);
				}
				break;				
			default:
				// The server's code is stored, but the thrown exception sends control to the
				// catch, which reports it and overwrites the result with -3.
				this.resultado = Integer.valueOf(json.optInt("code", -3));
				throw new Exception();
			}
		}
		catch (Exception e) {
			ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE, e);
			this.resultado = Integer.valueOf(-3);
		}
	}

	/**
	 * Writes the user to three stores in order: the application singleton, the database, then
	 * preferences. An exception at any step is reported and skips the later steps without reaching
	 * execute's result.
	 */
	private void updateRegisterPreferences(Usuario user) {
		// Actualiza la caja registradora en las preferencias		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		try{
			
			// actualizo el usuario en singleton
			getApplication().setUser(user);
			
			// se actualiza el usuario en DB
			final DBManager dbs = DBManager.getInstance();
			dbs.registerUser(user);

			// inicializo variables de preferences
			SharedPreferences.Editor edit = preferences.edit();
			// Every registration resets this flag to false and stores the alias and the image
			// compression setting.
			edit.putBoolean("cysavik_caja_registradora", false);
			edit.putString("cysavik_alias", user.getNombre());
			edit.putString("compress_images", "1");
			
			// verifico si el usuario estaba previamente validado o no
			if ("1".equals(user.getRegistrado()))
				edit.putBoolean("user_validated", true);
			else
				edit.putBoolean("user_validated", false);
			
			// commit writes synchronously on the calling thread.
			edit.commit();
		}catch (Exception e){
			ConnectorManager.notificarExcepcion(e);
		}		
	}
	
	@Override
	public void preExecute() {
		// Default result, overwritten by every path through execute.
		this.resultado = Integer.valueOf(0);
	}

	@Override
	public Object postExecute() {
		return this.resultado;
	}
	
}
