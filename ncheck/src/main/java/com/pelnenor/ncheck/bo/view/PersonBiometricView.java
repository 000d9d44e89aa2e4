/*
 * Combines a PersonDTO built from a Person with a list of views made one by one from that person's
 * authentication data.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.Person;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PersonBiometricView {

    private final com.pelnenor.ncheck.bo.view.PersonDTO personView;

    private final List<AuthenticationDataView> authenticationDataViewList;

    /**
     * A null person throws NullPointerException inside the PersonDTO constructor.
     */
    public PersonBiometricView(Person person, List<AuthenticationData> authenticationData) {
        this.personView = new PersonDTO(person);

        // A null list becomes an empty ArrayList, so the getter never returns null. Otherwise each
        // element becomes one AuthenticationDataView, in the original order.
        if (authenticationData != null)
            this.authenticationDataViewList = authenticationData.stream().map(AuthenticationDataView::new).collect(Collectors.toList());
        else authenticationDataViewList = new ArrayList<>();
    }

    public PersonDTO getPersonView() {
        return personView;
    }

    public List<AuthenticationDataView> getAuthenticationDataViewList() {
        return authenticationDataViewList;
    }
}
