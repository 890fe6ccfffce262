/*
 * Declares a manager that is initialised with one ACTION and then executed, returning an untyped
 * result. ACTION lists the known XMPP and web service actions. Each is bound to a string code that
 * toString returns and getEnum parses back.
 */
package com.cysavik.CysaVik.commands.base;

public interface CommandManager {

	public Object execute();
	public void init(ACTION action);
	
	/**
	 * Each code must stay unique ignoring case, because getEnum returns the first constant in
	 * declaration order whose code matches.
	 */
	public static enum ACTION {
		ACTION_XMPP_MESSAGE_RECEIVE ("messageReceive"),
		ACTION_XMPP_MESSAGE_RECEIVE_RECEIPT ("messageReceiveReceipt"),
		ACTION_XMPP_MESSAGE_CONFIRM_RECEIVE ("messageConfirmReceive"),
		ACTION_XMPP_MESSAGE_CONFIRM_RECEIVE_RECEIPT ("messageConfirmReceiveReceipt"),
		
		ACTION_XMPP_MESSAGE_SEND ("messageSend"),
		
		ACTION_XMPP_GROUP_CREATE ("createGroup"),
		ACTION_XMPP_GROUP_CREATE_CONFIRM ("createGroupConfirm"),
		ACTION_XMPP_GROUP_INVITE ("invite"),
		ACTION_XMPP_GROUP_INVITE_RECEIPT ("inviteReceipt"),
		ACTION_XMPP_GROUP_INVITE_NOTIFY ("inviteNotify"),
		ACTION_XMPP_GROUP_INVITE_NOTIFY_RECEIPT ("inviteNotifyReceipt"),
		ACTION_XMPP_GROUP_LEAVE ("leaveGroup"),
		ACTION_XMPP_GROUP_LEAVE_CONFIRM ("leaveGroupConfirm"),
		ACTION_XMPP_GROUP_LEAVE_NOTIFY ("leaveGroupNotify"),
		ACTION_XMPP_GROUP_LEAVE_NOTIFY_RECEIPT ("leaveGroupNotifyReceipt"),
		ACTION_XMPP_GROUP_KICK_MEMBER ("kickMember"),
		ACTION_XMPP_GROUP_KICK_MEMBER_CONFIRM ("kickMemberConfirm"),
		ACTION_XMPP_GROUP_KICK_MEMBER_CONFIRM_RECEIPT ("kickMemberConfirmReceipt"),
		ACTION_XMPP_GROUP_KICK_MEMBER_NOTIFY ("kickMemberNotify"),
		ACTION_XMPP_GROUP_KICK_MEMBER_NOTIFY_RECEIPT ("kickMemberNotifyReceipt"),
		ACTION_XMPP_GROUP_KICK_MEMBER_ME ("kickMe"),
		ACTION_XMPP_GROUP_KICK_MEMBER_ME_RECEIPT ("kickMeReceipt"),
		ACTION_XMPP_GROUP_LIST ("listGroups"),
		ACTION_XMPP_GROUP_LIST_RESPONSE ("listGroupsResponse"),
		ACTION_XMPP_GROUP_PHOTO_CHANGE ("photoChange"),
		ACTION_XMPP_GROUP_PHOTO_CHANGE_RECEIPT ("photoChangeReceipt"),
		ACTION_XMPP_GROUP_PHOTO_CHANGE_CONFIRM ("photoChangeConfirm"),
		ACTION_XMPP_GROUP_PHOTO_CHANGE_NOTIFY ("photoChangeNotify"),
		ACTION_XMPP_GROUP_PHOTO_CHANGE_NOTIFY_RECEIPT ("photoChangeNotifyReceipt"),
		ACTION_XMPP_GROUP_SUBJECT_CHANGE ("subjectChange"),
		ACTION_XMPP_GROUP_SUBJECT_CHANGE_RECEIPT ("subjectChangeReceipt"),
		ACTION_XMPP_GROUP_SUBJECT_CHANGE_CONFIRM ("subjectChangeConfirm"),
		ACTION_XMPP_GROUP_SUBJECT_CHANGE_NOTIFY ("subjectChangeNotify"),
		ACTION_XMPP_GROUP_SUBJECT_CHANGE_NOTIFY_RECEIPT ("subjectChangeNotifyReceipt"),
		
		ACTION_XMPP_LOGICAL_WRITTING ("messageEscribiendo"),
		ACTION_XMPP_LOGICAL_WINNING_MONEY ("ganandoDinero"),
		ACTION_XMPP_LOGICAL_END_WINNING_MONEY ("finGanandoDinero"),
		ACTION_XMPP_SEND_STATUS ("sendStatus"),
		ACTION_XMPP_CONNECTED ("xmppConnected"),
		ACTION_XMPP_CHANGE_AVATAR ("changeAvatar"),
		
		ACTION_WS_UPDATE_FAVORITOS ("ws_update_favoritos"),
		ACTION_WS_REGISTER_USER ("ws_register_user"),
		ACTION_WS_VALIDATION_USER("ws_validation_user"),
		ACTION_WS_REQUEST_SMS ("ws_resend_sms"),
		ACTION_WS_DOWNLOAD_FILE ("ws_download_file"),
		ACTION_WS_UPDATE_APP ("ws_update_app"),
		ACTION_WS_UPDATE_RETRIBUTIONS ("ws_update_retributions"), 
		/**
		 * Returned for null input; its own code also parses back to it.
		 */
		NO_ACTION ("noAction");
		
		/**
		 * The wire code, which differs from the constant name; name() still gives the constant
		 * identifier.
		 */
		private String code;
		
		ACTION (String xmppCode) {
			this.code = xmppCode;
		}
		
		/**
		 * Overridden so the enum prints as its code, which is the value getEnum compares against.
		 */
		@Override
		public String toString() {
			return code;
		}
		
		/**
		 * Case-insensitive linear search over the codes, so "MESSAGESEND" resolves to
		 * ACTION_XMPP_MESSAGE_SEND. A null value maps to NO_ACTION instead of failing.
		 */
		public static ACTION getEnum(String value) {
			if (value != null) {
				for (ACTION v : values())
					if (value.equalsIgnoreCase(v.toString()))
						return v;
				// Any non-null string with no matching code ends here, so callers parsing external
				// input must catch this unchecked IllegalArgumentException.
				throw new IllegalArgumentException();
			}
			else
				return NO_ACTION;
		}

	}
}
