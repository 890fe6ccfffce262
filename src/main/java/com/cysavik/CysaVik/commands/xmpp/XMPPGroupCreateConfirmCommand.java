/*
 * Reports a group creation result to the group screen: execute posts a Message with the error code
 * in arg1 and the create-confirm action as obj, at the front of the handler's queue.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;
import android.os.Message;

import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.fragment.GroupFragment;

public class XMPPGroupCreateConfirmCommand extends
		XMPPDefaultActionGroupExitNotifyCommand {
	
	private int errorCode;
	
	/**
	 * Delegates with errorCode 0. The Context constructor also leaves errorCode at its default of
	 * 0.
	 */
	public XMPPGroupCreateConfirmCommand() {
		this(false, 0);
	}
	
	public XMPPGroupCreateConfirmCommand(boolean resultRequired, int errorCode) {
		super(null);
		this.errorCode = errorCode;
	}
	
	public XMPPGroupCreateConfirmCommand(Context context, Object... args) {
		super(context, args);
	}
	
	@Override
	public void execute() {
		Message result = new Message();
		result.arg1 = this.errorCode;
		result.obj = CommandManager.ACTION.ACTION_XMPP_GROUP_CREATE_CONFIRM;
		// If no handler is registered, the result is dropped.
		if (GroupFragment.handler != null)
			GroupFragment.handler.sendMessageAtFrontOfQueue(result);
	}
}
