/*
 * Every action is PREFIX plus a fixed suffix, so a receiver must build its IntentFilter from these
 * constants for the strings to match; changing PREFIX renames all nine actions at once.
 */
package com.cysavik.CysaVik.constants;

/**
 * Broadcast actions sent inside the app.
 */
public class IntentConstants {

	private static final String PREFIX = "com.fusiontic.cysavik.";

	/**
	 * Sent by XMPPReceiveMessageReceiptCommand.postExecute with the conversation code in the
	 * "codigo" extra and the message id in "msgId".
	 */
	public static final String CHAT_UPDATED_RECEIVED = PREFIX + "chat_updated";
	public static final String CHAT_DELETED_RECEIVED = PREFIX + "chat_deleted";
	public static final String CHAT_CHANGE_NOTIFICATIONS_RECEIVED = PREFIX + "chat_change_notifications";
	public static final String CONTACT_AVATAR_APP_UPDATED = PREFIX + "contact_avatar_app_updated";
	public static final String CONTACT_STATUS_APP_UPDATED = PREFIX + "contact_status_app_updated";
	public static final String CONTACT_STATUS_CHAT_UPDATED = PREFIX + "contact_status_chat_updated";
	public static final String CONTACT_NAME_UPDATED = PREFIX + "contact_name_updated";
	public static final String INCOME_UPDATED_RECEIVED = PREFIX + "income_updated";
	public static final String SMS_VALIDATION_RECEIVED = PREFIX + "sms_validation";

}
