/*
 * Converts between an int bit mask and a list of BinaryEnum values in both directions.
 */
package com.pelnenor.ncheck.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class BinaryUtil {
    private static final String BINARY_1 = "1";

    /**
     * Reverses the binary string, so list position i matches bit i, counting from the lowest.
     * Example: 5 is "101", which selects items 0 and 2; 6 reversed is "011", which selects items 1
     * and 2. Bits beyond the list length are ignored.
     */
    private static <T> List<T> getSelectedList(int selection, List<T> sortedListOfItems) {
        List<Boolean> selectedItems = Arrays.stream(new StringBuilder(Integer.toBinaryString(selection)).reverse().toString().split(""))
                .map(digit -> digit.equals(BINARY_1)).collect(Collectors.toList());

        List<T> selected = new ArrayList<>();
        for(int i = 0; i < Math.min(selectedItems.size(), sortedListOfItems.size()); i++) {
            if(selectedItems.get(i)) {
                selected.add(sortedListOfItems.get(i));
            }
        }
        return selected;
    }

    public static <T extends BinaryEnum> List<T> getSelectionFromBinarySelection(int number, T[] availableValues) {
        List<T> values = Arrays.asList(availableValues);
        // Arrays.asList writes through, so this sort reorders the caller's array by index.
        values.sort(Comparator.comparingInt(BinaryEnum::getIndex));
        return getSelectedList(number, values);
    }


    public static <T extends BinaryEnum> int getBinaryNumberFromSelection(List<T> values) {
        // A value that appears twice in the list adds its binary twice.
        return values.stream().mapToInt(BinaryEnum::getBinary).sum();
    }


}
