/*
 * Reports a kick result to the group screen by posting a Message with the error code in arg1 and
 * the kick-confirm action as obj, at the front of the handler queue. postExecute then acknowledges
 * the incoming message with a kick-confirm receipt.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.os.Message;

import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.fragment.GroupFragment;

public class XMPPGroupKickConfirmCommand extends
		XMPPDefaultActionGroupExitNotifyCommand {
	private int errorCode;
	
	/**
	 * errorCode keeps its default of 0 with this constructor.
	 */
	public XMPPGroupKickConfirmCommand(Context context, Object... args) {
		super(context, args);
	}
	
	public XMPPGroupKickConfirmCommand(boolean resultRequired, int errorCode) {
		super(null);
		this.errorCode = errorCode;
	}
	
	@Override
	public void execute() {
		Message result = new Message();
		result.arg1 = this.errorCode;
		result.obj = CommandManager.ACTION.ACTION_XMPP_GROUP_KICK_MEMBER_CONFIRM;
		if (GroupFragment.handler != null)
			GroupFragment.handler.sendMessageAtFrontOfQueue(result);
	}
	
	@Override
	public Object postExecute() {
		// The receipt is sent whether or not a handler was present in execute.
		this.receipt();
		return true;
	}
	
	public void receipt() {
		this.xmppManager.sendReceipt(message, CommandManager.ACTION.ACTION_XMPP_GROUP_KICK_MEMBER_CONFIRM_RECEIPT);
	}
}
