/*
 * Behaves exactly as FullWebStrategy, passing the noCache flag through and overriding nothing.
 */
package com.cysavik.c2wsdk.strategies.webparser;

public class MockWebParserStrategy extends FullWebStrategy {

	public MockWebParserStrategy(boolean noCache) {
		super(noCache);
	}
}
