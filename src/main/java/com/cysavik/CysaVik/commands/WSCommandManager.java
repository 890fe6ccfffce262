/*
 * Chooses the web-service command for an action. The constructor only passes the context and
 * params to XMPPCommandManager, and init uses them to build the matching command into the
 * inherited command field.
 */
package com.cysavik.CysaVik.commands;

import android.content.Context;

import com.cysavik.CysaVik.commands.ws.WSDownloadFileCommand;
import com.cysavik.CysaVik.commands.ws.WSFavoritosCommand;
import com.cysavik.CysaVik.commands.ws.WSRegisterCommand;
import com.cysavik.CysaVik.commands.ws.WSRequestSMSCommand;
import com.cysavik.CysaVik.commands.ws.WSRetribucionesCommand;
import com.cysavik.CysaVik.commands.ws.WSUpdateAppCommand;
import com.cysavik.CysaVik.commands.ws.WSValidationCommand;
import com.cysavik.CysaVik.utils.C2WLog;

/**
 * Maps each web-service action to its command, built from the context and params given at
 * construction; execute runs it synchronously as XMPPCommandManager does.
 */
public class WSCommandManager extends XMPPCommandManager {

	private static final String TAG = "CysaVik-WSCommandManager";

	public WSCommandManager(Context context, Object... wsParams) {
		super(context, wsParams);
	}

	/**
	 * Each call replaces the command field, so the command from the latest init is the one in
	 * place. Every case gets the same context and params, and each command reads its own arguments
	 * from them.
	 */
	@Override
	public void init(ACTION action) {

		switch (action) {

		case ACTION_WS_UPDATE_FAVORITOS:
			command = new WSFavoritosCommand(context, params);
			break;
		case ACTION_WS_REGISTER_USER:
			command = new WSRegisterCommand(context, params);
			break;
		case ACTION_WS_VALIDATION_USER:
			command = new WSValidationCommand(context, params);
			break;
		case ACTION_WS_REQUEST_SMS:
			command = new WSRequestSMSCommand(context, params);
			break;
		case ACTION_WS_DOWNLOAD_FILE:
			command = new WSDownloadFileCommand(context, params);
			break;
		case ACTION_WS_UPDATE_APP:
			command = new WSUpdateAppCommand(context, params);
			break;
		case ACTION_WS_UPDATE_RETRIBUTIONS:
			command = new WSRetribucionesCommand(context, params);
			break;
		// An action with no web-service case only logs an error and leaves the command field
		// unchanged.
		default:
			C2WLog.e(TAG, "Acción no definida: " + action);
			break;
		}
	}

}
