/*
 * Chooses the single role context an OAuth2User acts in. Every current context is cleared, then
 * the first match in priority order is set: a linked device together with its customer, then a
 * sysadmin, then the admin of the domain reseller, then a superuser customer within that
 * reseller's domain, then a non-deleted person within it. The method returns at the first match;
 * if nothing matches, all contexts stay null.
 */
package com.pelnenor.ncheck.authentication.util;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.service.util.ResellerUtil;

import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserDetailUtil {

    private static final Logger LOGGER = LogManager.getLogger(UserDetailUtil.class);

    private UserDetailUtil(){}

    /**
     * Returns the first customer, in collection order, that ResellerUtil places in the reseller's
     * domain, or null if none does.
     */
    private static Customer getResellerCustomer(Collection<Customer> customers, Reseller domainReseller){
        return customers.stream().filter(c -> ResellerUtil.isCustomerBelongsToResellerDomain(c, domainReseller)).findFirst().orElse(null);
    }

    /**
     * Like getResellerCustomer, but also skips persons marked deleted.
     */
    private static Person getResellerPerson(Collection<Person> persons, Reseller domainReseller) {
        return persons.stream().filter(p -> !p.isDeleted() && ResellerUtil.isPersonBelongsToResellerDomain(p, domainReseller)).findFirst().orElse(null);
    }

    public static void assignDefaultValues(OAuth2User oAuth2user, Reseller domainReseller) {
        // Clearing first ensures no context from an earlier call survives when a later branch sets
        // nothing.
        oAuth2user.setReseller(null);
        oAuth2user.setCustomer(null);
        oAuth2user.setAdminGroup(null);
        oAuth2user.setUser(null);
        oAuth2user.setCurrentDevice(null);
        oAuth2user.setCurrentSysAdmin(null);
        // Any non-empty device collection ends the method here, so a user with a device never gets
        // sysadmin, reseller or customer context.
        if (oAuth2user.getDevices() != null && !oAuth2user.getDevices().isEmpty()) {
            Device device = oAuth2user.getDevices().stream().findFirst().orElse(null);
            if (device != null) {
                oAuth2user.setCurrentDevice(device);
                oAuth2user.setCustomer(device.getCustomer());
            }
            return;
        }

        if(domainReseller == null && oAuth2user.getCurrentSysAdmin() != null){
            return;
        }

        // The first sysadmin in the collection's iteration order becomes current, and no customer
        // context is set.
        if (oAuth2user.getSysAdmins() != null && !oAuth2user.getSysAdmins().isEmpty()) {
            oAuth2user.setCurrentSysAdmin(oAuth2user.getSysAdmins().stream().findFirst().orElse(null));
            return;
        }

        //the admin of the domain reseller is assigned that reseller
        if (domainReseller != null){
            // Only the domain reseller's own admin gets reseller context; any other user falls
            // through to the customer lookups. The reseller's admin is dereferenced without a null
            // check.
            if(domainReseller.getAdmin().equals(oAuth2user)) {
                oAuth2user.setReseller(domainReseller);
                return;
            }else {
                LOGGER.info("Domain Reseller {}  Admin Not matching the User {}",domainReseller.getName(), domainReseller.getAdmin().getId());
            }
        }

        // A superuser customer inside the reseller's domain wins over a person link; if none
        // qualifies, the person lookup still runs.
        if (oAuth2user.getSuperuserCustomers() != null && !oAuth2user.getSuperuserCustomers().isEmpty()) {
            Customer sc = getResellerCustomer(oAuth2user.getSuperuserCustomers(), domainReseller);
            if (sc != null) {
                oAuth2user.setCustomer(sc);
                return;
            }
        }

        if (oAuth2user.getUsers() != null && !oAuth2user.getUsers().isEmpty()) {
            // A matching person sets both the person and that person's customer as current.
            Person p = getResellerPerson(oAuth2user.getUsers(), domainReseller);
            if (p != null) {
                oAuth2user.setCustomer(p.getCustomer());
                oAuth2user.setUser(p);
            }
        }
    }
}
