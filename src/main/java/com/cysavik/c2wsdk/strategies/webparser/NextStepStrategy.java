/*
 * Moves the component's step sequence on by one step and runs the new step; it reports no event.
 */
package com.cysavik.c2wsdk.strategies.webparser;

import com.cysavik.c2wsdk.beans.Campana;

public class NextStepStrategy extends WebParserStrategy {

	@Override
	public boolean apply() throws Exception {
		
		// The value this returns is ignored.
		context.steps.getCancelTask();
		context.steps.next();
		context.steps.apply();
		
		return true;
	}

	@Override
	public Campana.EVENT getEventDescription() {
		return null;
	}

}
