/*
 * Pairs an AdditionalEmployee with its user groups, both fixed in the constructor. The getters
 * hand back the same references, so callers can still change the set's contents.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.AdditionalEmployee;
import com.pelnenor.ncheck.bo.UserGroup;

import java.util.Set;

public class AdditionalEmployeeView{
    private AdditionalEmployee additionalEmployee;
    private Set<UserGroup> userGroups;

    public AdditionalEmployeeView(AdditionalEmployee additionalEmployee, Set<UserGroup> userGroups) {
        this.additionalEmployee = additionalEmployee;
        this.userGroups = userGroups;
    }

    public AdditionalEmployee getAdditionalEmployee() {
        return additionalEmployee;
    }

    public Set<UserGroup> getUserGroups() {
        return userGroups;
    }
}
