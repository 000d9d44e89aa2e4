/*
 * Contract for values packed into an int mask: getIndex orders them, and getBinary is summed into
 * the mask.
 */
package com.pelnenor.ncheck.util;

public interface BinaryEnum {

    public int getIndex();

    public int getBinary();
}
