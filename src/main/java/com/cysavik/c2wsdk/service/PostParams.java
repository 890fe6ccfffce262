package com.cysavik.c2wsdk.service;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Form parameters of one server command. The command goes as the first pair, "cmd"; put appends,
 * so a name put twice is sent twice.
 */
public class PostParams {

	private final List<NameValuePair> pairs = new ArrayList<NameValuePair>();

	/**
	 * The constructor adds "cmd" first, so it always precedes any put pair.
	 */
	public PostParams(String command) {
		put("cmd", command);
	}

	public void put(String name, String value) {
		pairs.add(new BasicNameValuePair(name, value));
	}

	public void put(String name, int value) {
		put(name, Integer.toString(value));
	}

	public List<NameValuePair> getPairs() {
		return pairs;
	}
}
