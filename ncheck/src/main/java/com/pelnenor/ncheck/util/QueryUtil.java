package com.pelnenor.ncheck.util;

import org.springframework.data.domain.PageRequest;

/**
 * Holds shared paging constants. PageRequest is immutable, so one instance can be reused
 * everywhere.
 */
public class QueryUtil {
	/**
	 * Page request for a single item (a pick-first query)
	 */
	public static final PageRequest SINGLE_ITEM_PAGE = PageRequest.of(0, 1);
}
