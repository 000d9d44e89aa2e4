/*
 * Two constants naming the server kinds the code can tell apart.
 */
package com.pelnenor.ncheck.util;

public enum ServerType {
	BIO_ATTENDANCE, VISITOR
}
