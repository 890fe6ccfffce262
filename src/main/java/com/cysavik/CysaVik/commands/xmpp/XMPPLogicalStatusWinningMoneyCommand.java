/*
 * Turns an incoming status message into a CONTACT_STATUS_CHAT_UPDATED broadcast with status 4 for
 * the sending chat.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.content.Intent;

import com.cysavik.CysaVik.constants.IntentConstants;

public class XMPPLogicalStatusWinningMoneyCommand extends XMPPDefaultActionGroupExitNotifyCommand {
	
	

	public XMPPLogicalStatusWinningMoneyCommand(Context context, Object... params) {
		super(context, params);
	}

	@Override
	public void preExecute() {
		// Anything after '/' is cut, so "a@host/res" gives "a@host", the code the broadcast
		// carries.
		codigoConv = message.getFrom().split("/")[0];
		
	}
	
	@Override
	public Object postExecute() {		
		Intent i = new Intent(IntentConstants.CONTACT_STATUS_CHAT_UPDATED);
		i.putExtra("codigo", codigoConv);
		i.putExtra("status", 4);
		sendBroadcast(i);	
		return true;
	}
}
