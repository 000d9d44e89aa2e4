/*
 * Empty class with no fields or methods; it carries no data.
 */
package com.pelnenor.ncheck.bo.view;

public class SignupCustomerView {
}
