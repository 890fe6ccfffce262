/*
 * Opens an email composer addressed to the link's receiver, with a subject when the link has one.
 */
package com.cysavik.c2wsdk.strategies.webparser;

import android.content.Intent;

import com.cysavik.c2wsdk.beans.Campana;

public class MailtoStrategy extends WebParserStrategy {

	@Override
	public boolean apply() throws Exception {
		String url = getUrl().trim();
		String[] splits = url.split("\\?");
		String subject = null;
		String receiver = null;
		if (splits != null) {
			receiver = splits[0];
			for (String part : splits) {
				if (part.startsWith("subject="))
					subject = part.replace("subject=", "");
			}
		}
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		// The recipient array has one entry, the part before the first "?".
		i.setType("plain/text").putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { receiver });
		if (subject != null)
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		activity.startActivity(i);
		return true;
	}

	@Override
	public Campana.EVENT getEventDescription() {
		return Campana.EVENT.MAIL;
	}
}
