/*
 * Static checks of whether a reseller, customer, admin group or person falls inside a given
 * reseller's domain. The admin-group and person checks resolve to a customer and reuse the
 * customer check, where a null domain matches only customers that have no reseller.
 */
package com.pelnenor.ncheck.service.util;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;

public class ResellerUtil {

    public static boolean isResellerBelongsToResellerDomain(Reseller reseller, Reseller domainReseller){
        // A null reseller never matches, not even a null domain.
        return reseller != null && reseller.equals(domainReseller);
    }

    /**
     * && binds tighter than ||, so this is true when the customer's reseller equals the domain, or
     * when both are null; the customer itself must be non-null.
     */
    public static boolean isCustomerBelongsToResellerDomain(Customer customer, Reseller domainReseller){
        return customer.getReseller() != null && customer.getReseller().equals(domainReseller) ||
                domainReseller == null && customer.getReseller() == null;
    }

    public static boolean isAdminGroupBelongsToResellerDomain(AdminGroup groupAdmin, Reseller domainReseller){
        // Resolves through the nested admin group to its customer, so both must be non-null.
        Customer groupAdminCustomer = groupAdmin.getAdminGroup().getCustomer();
        return isCustomerBelongsToResellerDomain(groupAdminCustomer, domainReseller);
    }

    public static boolean isPersonBelongsToResellerDomain(Person person, Reseller domainReseller){
        Customer personCustomer = person.getCustomer();
        return isCustomerBelongsToResellerDomain(personCustomer, domainReseller);
    }
}
