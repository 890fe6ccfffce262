/*
 * Turns an XMPP action into one command object and runs it. The constructor stores a context and
 * an argument array. init then picks the command class for the given action and builds it with
 * those two values. execute runs that command's preExecute, execute and postExecute in order and
 * returns postExecute's result. init must be called before execute, or execute returns -99. Each
 * instance keeps one current command, which the next successful init replaces.
 */
package com.cysavik.CysaVik.commands;

import android.content.Context;

import com.cysavik.CysaVik.commands.base.Command;
import com.cysavik.CysaVik.commands.base.CommandManager;
import com.cysavik.CysaVik.commands.xmpp.XMPPConnectedCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPCreateGroupCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupChangePhotoCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupChangePhotoReceiptCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupChangeSubjectCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupChangeSubjectReceiptCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupCreateConfirmCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupInviteNotifyCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupInviteReceiptCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupKickConfirmCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupKickMeCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupKickMemberCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupKickNotifyCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupLeaveConfirmCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupLeaveNotifyCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupListCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupListResponseCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPGroupMessageInviteCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPLeaveGroupCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPLogicalStatusEndWinningMoneyCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPLogicalStatusWinningMoneyCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPLogicalStatusWrittingCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPReceiveMessageCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPReceiveMessageConfirmReceiveCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPReceiveMessageReceiptCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPSendMessageCommand;
import com.cysavik.CysaVik.commands.xmpp.XMPPSendStatusCommand;
import com.cysavik.CysaVik.utils.C2WLog;

public class XMPPCommandManager implements CommandManager {

	/**
	 * Log tag, used here only when init gets an action it does not map.
	 */
	private static final String TAG = "CysaVik-XMPPCommandManager";

	/**
	 * Stays null until init matches an action, and execute checks it before running.
	 */
	protected Command command;
	/**
	 * Varargs array stored as received and handed to whichever command init builds, so its layout
	 * must suit that command.
	 */
	protected Object[] params;
	/**
	 * Keeps the value from the most recent postExecute and is overwritten on each execute that
	 * finds a command.
	 */
	protected Object resultado;
	protected Context context;
	
	/**
	 * Only stores state. No command exists until init is called, so calling execute straight away
	 * returns -99.
	 */
	public XMPPCommandManager(Context context, Object... xmppParams) {
		this.context = context;
		this.params = xmppParams;
	}

	/**
	 * Each case constructs a new command from the stored context and params. Calling init again
	 * for a mapped action discards the previous command.
	 */
	@Override
	public void init(ACTION action) {

		switch (action) {


		case ACTION_XMPP_MESSAGE_RECEIVE:
			command = new XMPPReceiveMessageCommand(context, params);
			break;
		case ACTION_XMPP_MESSAGE_RECEIVE_RECEIPT:
			command = new XMPPReceiveMessageReceiptCommand(context, params);
			break;
		case ACTION_XMPP_MESSAGE_CONFIRM_RECEIVE:
			command = new XMPPReceiveMessageConfirmReceiveCommand(context, params);
			break;
		case ACTION_XMPP_MESSAGE_SEND:
			command = new XMPPSendMessageCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_CREATE:
			command = new XMPPCreateGroupCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_CREATE_CONFIRM:
			command = new XMPPGroupCreateConfirmCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_INVITE:
			command = new XMPPGroupMessageInviteCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_INVITE_RECEIPT:
			command = new XMPPGroupInviteReceiptCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_INVITE_NOTIFY:
			command = new XMPPGroupInviteNotifyCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_LEAVE:
			command = new XMPPLeaveGroupCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_LEAVE_CONFIRM:
			command = new XMPPGroupLeaveConfirmCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_LEAVE_NOTIFY:
			command = new XMPPGroupLeaveNotifyCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_KICK_MEMBER:
			command = new XMPPGroupKickMemberCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_KICK_MEMBER_CONFIRM:
			command = new XMPPGroupKickConfirmCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_KICK_MEMBER_NOTIFY:
			command = new XMPPGroupKickNotifyCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_KICK_MEMBER_ME:
			command = new XMPPGroupKickMeCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_LIST:
			command = new XMPPGroupListCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_LIST_RESPONSE:
			command = new XMPPGroupListResponseCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_PHOTO_CHANGE:
			command = new XMPPGroupChangePhotoCommand(context, params);
			break;
		// The receipt, confirm and notify photo actions all build the same class. The action
		// itself is not passed in, so that command can only tell them apart through params.
		case ACTION_XMPP_GROUP_PHOTO_CHANGE_RECEIPT:
		case ACTION_XMPP_GROUP_PHOTO_CHANGE_CONFIRM:
		case ACTION_XMPP_GROUP_PHOTO_CHANGE_NOTIFY:
			command = new XMPPGroupChangePhotoReceiptCommand(context, params);
			break;
		case ACTION_XMPP_GROUP_SUBJECT_CHANGE:
			command = new XMPPGroupChangeSubjectCommand(context, params);
			break;
		// The subject-change receipt, confirm and notify actions also share one class and get
		// identical arguments, just as the photo actions above do.
		case ACTION_XMPP_GROUP_SUBJECT_CHANGE_RECEIPT:
		case ACTION_XMPP_GROUP_SUBJECT_CHANGE_CONFIRM:
		case ACTION_XMPP_GROUP_SUBJECT_CHANGE_NOTIFY:
			command = new XMPPGroupChangeSubjectReceiptCommand(context, params);
			break;
		case ACTION_XMPP_LOGICAL_WRITTING:
			command = new XMPPLogicalStatusWrittingCommand(context, params);
			break;
		case ACTION_XMPP_LOGICAL_WINNING_MONEY:
			command = new XMPPLogicalStatusWinningMoneyCommand(context, params);
			break;
		case ACTION_XMPP_LOGICAL_END_WINNING_MONEY:
			command = new XMPPLogicalStatusEndWinningMoneyCommand(context, params);
			break;
		case ACTION_XMPP_SEND_STATUS:
			command = new XMPPSendStatusCommand(context, params);
			break;
		case ACTION_XMPP_CONNECTED:
			command = new XMPPConnectedCommand(context, params);
			break;
		// An unmapped action is only logged, and command keeps its old value. On a fresh manager
		// it stays null and execute returns -99. After an earlier successful init, the older
		// command is still the one that runs.
		default:
			C2WLog.e(TAG, "Acción no definida: " + action);
			break;

		}	
		
	}

	/**
	 * The three phases always run in this fixed order on the same command object. Only
	 * postExecute's return value reaches the caller.
	 */
	@Override
	public Object execute() {

		if (this.command == null) {
			// Autoboxed to an Integer, so the caller gets an Object here just as it does on the
			// success path.
			return -99;
		}
		else {
			this.command.preExecute();
			this.command.execute();
			// Every call runs all three phases again, so calling execute twice runs the command
			// twice and stores only the second result.
			this.resultado = this.command.postExecute();
			return this.resultado;
		}

	}

}
