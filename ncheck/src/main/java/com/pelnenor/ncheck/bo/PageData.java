package com.pelnenor.ncheck.bo;

import java.util.List;

/**
 * This class contains one page of results: the items of the page, the page number and page size
 * they were read with, and the total number of pages. Controllers return it as JSON.
 * <p>
 * The page number is stored as given; some callers pass a zero-based number and others add one
 * first.
 */
public class PageData<T> {

    private final List<T> data;
    private final int pageNumber;
    private final int pageSize;
    private final int totalPages;

    public PageData(List<T> data, int pageNumber, int pageSize, int totalPages) {
        this.data = data;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.totalPages = totalPages;
    }

    public List<T> getData() {
        return data;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
