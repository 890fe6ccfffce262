package com.cysavik.CysaVik.commands.xmpp;

import com.cysavik.CysaVik.commands.base.CommandManager;

/**
 * Answer to a group action that the group commands hand to GroupFragment.handler as the
 * android.os.Message obj: which action was answered and for which group code.
 */
public class XMPPResponse {

	/**
	 * Both fields are set once in the constructor and there are no setters.
	 */
	private CommandManager.ACTION action;
	private String codigoConv;

	public XMPPResponse(CommandManager.ACTION action, String codigoConv) {
		this.action = action;
		this.codigoConv = codigoConv;
	}

	public CommandManager.ACTION getAction() {
		return action;
	}

	public String getCodigoConv() {
		return codigoConv;
	}
}
