package com.cysavik.CysaVik.commands;

import android.content.Context;

import com.cysavik.CysaVik.commands.base.Command;
import com.cysavik.CysaVik.commands.base.CommandManager;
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
 * construction, and runs it synchronously through execute.
 */
public class WSCommandManager implements CommandManager {

	private static final String TAG = "CysaVik-WSCommandManager";

	protected Command command;
	protected Object[] params;
	protected Object resultado;
	protected Context context;

	public WSCommandManager(Context context, Object... wsParams) {
		this.context = context;
		this.params = wsParams;
	}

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
		default:
			C2WLog.e(TAG, "Acción no definida: " + action);
			break;
		}
	}

	@Override
	public Object execute() {
		if (this.command == null) {
			return Command.ERROR_COMMAND_NOT_FOUND;
		} else {
			this.command.preExecute();
			this.command.execute();
			this.resultado = this.command.postExecute();
			return this.resultado;
		}
	}

}
