/*
 * Splits a list into consecutive chunks of chunkSize items each, with a shorter final chunk for
 * any remainder.
 */
package com.pelnenor.ncheck.util;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtil {
    private CollectionUtil() {
    }
    
    public static <T> List<List<T>> chunkArrayList(List<T> arrayToChunk, int chunkSize) {
        List<List<T>> chunkList = new ArrayList<>();

        int guide = arrayToChunk.size();
        int Index = 0;

        // Each chunk is a subList view backed by the input list. Example: 7 items with a chunk
        // size of 3 give [0,3), [3,6) and [6,7); an empty list gives no chunks.
        for (int tale = chunkSize; tale < arrayToChunk.size(); tale += chunkSize) {
            chunkList.add(arrayToChunk.subList(Index, tale));
            guide -= chunkSize;
            Index += chunkSize;
        }

        if (guide > 0) {
            chunkList.add(arrayToChunk.subList(Index, Index + guide));
        }
        return chunkList;
    }
}
