/*
 * Mutable three-part group address (main/middle/sub) that is read from and written as
 * slash-separated text such as "1/2/3"; parse and toKnxStr are each other's inverse for
 * non-negative parts.
 */
package com.oblaria.knx;

public class IOKnxGroupAddress {
	private int mainGroup, middleGroup, subGroup;

	public IOKnxGroupAddress(int mainGroup, int middleGroup, int subGroup) {
		this.mainGroup = mainGroup;
		this.middleGroup = middleGroup;
		this.subGroup = subGroup;
	}

	public int getMainGroup() {
		return mainGroup;
	}

	public void setMainGroup(int mainGroup) {
		this.mainGroup = mainGroup;
	}

	public int getMiddleGroup() {
		return middleGroup;
	}

	public void setMiddleGroup(int middleGroup) {
		this.middleGroup = middleGroup;
	}

	public int getSubGroup() {
		return subGroup;
	}

	public void setSubGroup(int subGroup) {
		this.subGroup = subGroup;
	}

	/**
	 * Splits on '/' and returns null unless there are exactly three parts; a non-numeric part
	 * makes Integer.parseInt throw NumberFormatException, and a null s throws
	 * NullPointerException. Example: "1/2/3" gives main 1, middle 2, sub 3.
	 */
	public static IOKnxGroupAddress parse(String s) {

		String[] values = s.split("/");

		if (values == null || values.length != 3)
			return null;

		IOKnxGroupAddress address = new IOKnxGroupAddress(Integer.parseInt(values[0]), Integer.parseInt(values[1]),
				Integer.parseInt(values[2]));

		return address;
	}

	public String toKnxStr() {

		return String.format("%d/%d/%d", this.mainGroup, this.middleGroup, this.subGroup);
	}

}
