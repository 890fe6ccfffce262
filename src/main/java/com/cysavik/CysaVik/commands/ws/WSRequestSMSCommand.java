/*
 * Asks the server to send an SMS. The result is 0 only when the reply is exactly "OK"; a null or
 * any other reply keeps the -3 set in preExecute.
 */
package com.cysavik.CysaVik.commands.ws;

import android.content.Context;

import com.cysavik.CysaVik.commands.base.Command;
import com.cysavik.CysaVik.manager.ConnectorManager;

public class WSRequestSMSCommand extends Command {
	private Integer resultado;

	public WSRequestSMSCommand(Context context, Object... params) {
		super(context);
	}

	@Override
	public void execute() {		
		String json = ConnectorManager.requestSMS(getApplication());
		if (json != null && json.equals("OK"))
			this.resultado = Integer.valueOf(0);
	}

	@Override
	public void preExecute() {
		this.resultado = Integer.valueOf(-3);
	}

	@Override
	public Object postExecute() {
		return this.resultado;
	}

}
