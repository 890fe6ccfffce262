/*
 * Fallback strategy that does nothing: apply returns false, and with no event isEventDescription
 * is false.
 */
package com.cysavik.c2wsdk.strategies.webparser;

import com.cysavik.c2wsdk.beans.Campana;

public class DefaultWebStrategy extends WebParserStrategy {

	@Override
	public boolean apply() throws Exception {
		return false;
	}

	@Override
	public Campana.EVENT getEventDescription() {
		return null;
	}
}
