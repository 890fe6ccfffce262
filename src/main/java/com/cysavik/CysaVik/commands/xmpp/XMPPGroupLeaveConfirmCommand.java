/*
 * Handles confirmation that the user has left a group. The stored conversation for the inherited
 * codigoConv is deleted, and either the open group screen or broadcast receivers are told.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.content.Intent;

import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.constants.IntentConstants;
import com.cysavik.CysaVik.fragment.GroupFragment;

public class XMPPGroupLeaveConfirmCommand extends XMPPDefaultActionGroupExitNotifyCommand {

	public XMPPGroupLeaveConfirmCommand(Context context, Object... params) {
		super(context, params);
	}

	
	@Override
	public void execute() {
			// With a live GroupFragment handler, the response is posted at the front of its queue
			// so it runs before pending messages. Otherwise a broadcast carrying the code is sent
			// before the conversation is deleted.
			if(GroupFragment.handler != null)
			{
				getApplication().deleteConversacion(codigoConv);
				XMPPResponse response = new XMPPResponse(CommandManager.ACTION.ACTION_XMPP_GROUP_LEAVE_CONFIRM, codigoConv);
				android.os.Message result = new android.os.Message();
				result.arg1 = 0;
				result.obj = response;
				GroupFragment.handler.sendMessageAtFrontOfQueue(result);
			}
			else
			{
				Intent i = new Intent(IntentConstants.CHAT_DELETED_RECEIVED);
				i.putExtra("codigo", codigoConv);
				sendBroadcast(i);
				getApplication().deleteConversacion(codigoConv);
			}
	}

	@Override
	public Object postExecute() {
		return true;
	}
}
