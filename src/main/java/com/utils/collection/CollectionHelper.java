package com.utils.collection;

import java.util.ArrayList;
import java.util.List;

public class CollectionHelper {
	
	/**
	 * Puts all elements into an {@link ArrayList}.
	 * 
	 * @param list
	 *            - The elements
	 * @return - The {@link ArrayList}
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> generateList(T... list) {
		List<T> arrayList = new ArrayList<T>();

		for (T t : list) {
			arrayList.add(t);
		}

		return arrayList;
	}

}
