/*
 * A list of schedules whose toText concatenates each schedule's toText in list order.
 */
package com.valnenor.gateway;

import java.util.ArrayList;

public class IOScheduleList extends ArrayList<IOSchedule>{
	public String toText () {
		String text="";
		for(IOSchedule i:this) {
			text+=i.toText();
		}
		return text;
	}
}
