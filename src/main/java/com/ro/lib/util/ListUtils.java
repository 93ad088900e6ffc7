package com.ro.lib.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

	private ListUtils() {
	}

	public interface ListElementQualifier<T> {
		boolean qualify(T element);
	}

	/**
	 * A new list of the elements the qualifier accepts, in their order.
	 */
	public static <T> List<T> qualifiedList(List<T> list, ListElementQualifier<T> qualifier) {
		// Always a new list, empty when nothing qualifies; a null list throws.
		List<T> result = new ArrayList<>();
		for (T element : list) {
			if (qualifier.qualify(element))
				result.add(element);
		}
		return result;
	}
}
