/*
 * Sends the entered validation code to the server and returns the server's code, or -3 when it is
 * missing. On 0 it marks the in-memory user, the database and the user_validated preference as
 * validated. A null reply keeps the -3 from preExecute.
 */
package com.cysavik.CysaVik.commands.ws;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cysavik.CysaVik.commands.base.Command;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.DBManager;

import org.json.JSONObject;

public class WSValidationCommand extends Command {
	private String code;
	private Integer resultado;
	
	public WSValidationCommand(Context context, Object... args){
		super(context);
		// args[0] must be a String or null.
		this.code = (String)args[0];
	}	
		
	@Override
	public void execute() {
		try {
			JSONObject json = ConnectorManager.validateUserCode(getApplication(), this.code);
			if(json!= null){
				this.resultado = json.optInt("code", -3);				
				if (this.resultado == 0){		
					this.getApplication().getUser_2().setRegistrado("1");
					
					final DBManager dbs = DBManager.getInstance();							
					dbs.updateRegistrado();
					
					// marca el usuario como validado en las preferencias		
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					SharedPreferences.Editor edit = preferences.edit();	
					edit.putBoolean("user_validated", true);						
					edit.commit();					
				}
			}
		}catch (Exception e) {
			// An exception after the server code was read keeps that code, so 0 can still be
			// returned if a later store step fails.
			ConnectorManager.notificarExcepcion(e);
		}
	}

	@Override
	public void preExecute() {
		this.resultado = -3;
	}

	@Override
	public Object postExecute() {
		return this.resultado;
	}

}
