package com.cysavik.CysaVik.base.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone numbers of a phone-book person, with their labels at the same positions, and the one
 * selected.
 */
public class ContactPhone {

	private List<String> phones = new ArrayList<String>();
	/**
	 * labelTags.get(i) labels phones.get(i); add to and remove from both lists together.
	 */
	private List<String> labelTags = new ArrayList<String>();
	private String selectedPhone;

	public List<String> getPhones() {
		return phones;
	}

	public List<String> getLabelTags() {
		return labelTags;
	}

	public String getSelectedPhone() {
		return selectedPhone;
	}

	public void setSelectedPhone(String selectedPhone) {
		this.selectedPhone = selectedPhone;
	}

}
