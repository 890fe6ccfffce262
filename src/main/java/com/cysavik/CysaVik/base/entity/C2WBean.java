package com.cysavik.CysaVik.base.entity;

/**
 * Base of every bean shown in the app's lists. Beans are ordered by their own compareTo; this
 * default keeps the order they were added in.
 */
public abstract class C2WBean implements Comparable<C2WBean> {

	@Override
	public int compareTo(C2WBean another) {
		// Collections.sort is stable, so returning 0 for every pair keeps beans in the order they
		// were added.
		return 0;
	}

}
