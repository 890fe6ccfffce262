/*
 * Asks the group service for the user's group list by sending a groupchat message with the list
 * action and id "-1". Send failures are reported to ConnectorManager rather than thrown, and
 * postExecute always returns 0.
 */
package com.cysavik.CysaVik.commands.xmpp;

import android.content.Context;

import com.cysavik.CysaVik.ChadApplication;
import com.cysavik.CysaVik.base.entity.Usuario;
import com.cysavik.CysaVik.commands.base.Command;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.manager.ConnectorManager;
import com.cysavik.CysaVik.service.XMPPService;

import java.nio.channels.NotYetConnectedException;

import org.jivesoftware.smack.packet.Message;

public class XMPPGroupListCommand extends Command {
	
	protected XMPPService xmppManager;
	/**
	 * Static, so it spans instances: a call that finds it set does nothing, and it is cleared
	 * after the send attempt whether or not that attempt failed.
	 */
	private static boolean downloading = false;

	public XMPPGroupListCommand(Context context, Object... params) {
		super(context);
		xmppManager = (XMPPService) params[0];
	}

	@Override
	public void preExecute() {
	}

	@Override
	public void execute() {
		if (!downloading) {
			downloading = true;

			Usuario user = getApplication().getUser_2();
			
			Message list = new Message();
			list.setFrom(user.getCodigo());
			// Removing the '@' leaves the bare service domain as the address.
			list.setTo("@groups.messaging.example".replace("@", ""));
			list.setType(Message.Type.groupchat);
			
			list.setAccion(CommandManager.ACTION.ACTION_XMPP_GROUP_LIST.toString());
			list.setIdMessage("-1");
			
			try {
				xmppManager.sendMessage(list);
			} catch (Exception e) {
				ConnectorManager.notificarExcepcion(ChadApplication.INSTANCE,
						e);
			}
			downloading = false;
		}
	}

	@Override
	public Object postExecute() {
		return 0;
	}

}
