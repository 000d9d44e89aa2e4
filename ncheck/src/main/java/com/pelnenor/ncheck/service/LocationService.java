/*
 * Declares location rules for a customer. These cover RestrictedLocation entries attached to one
 * person or to a user group, GeoLocation history, and PhysicalLocation job and access locations.
 * Restriction checks take a latitude and longitude as doubles and return a
 * LocationRestrictionView, either for a person alone or for a group, person and customer together.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.GeoLocation;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.service.view.LocationRestrictionView;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface LocationService {

    List<GeoLocation> getHistoryLocations(Customer customer);

    Collection<RestrictedLocation> getLocationsForPerson(Person person);

    RestrictedLocation getRestrictedLocation(Customer customer, Long restrictLocationId);

    List<RestrictedLocation> getRestrictedLocationsForGroup(UserGroup group);

    List<RestrictedLocation> getRestrictedLocationsForGroups(Customer customer);

    List<RestrictedLocation> getRestrictedLocationsForPeople(Set<Person> usersSet);

    List<RestrictedLocation> getRestrictedLocationsForUsers(Customer customer);

    List<RestrictedLocation> getUnionLocations(Person user);

    /**
     * Receives a group, a person and a location to exclude together with the coordinates, so one
     * call covers both group-level and person-level checks.
     */
    boolean isDuplicateLocation(Customer customer, UserGroup group, Person person, double latitude, double longitude, RestrictedLocation excludeLocation);

	/**
	 * getAllLocations is overloaded: this customer form returns GeoLocation values, while the
	 * person and group forms return RestrictedLocation values.
	 */
	List<GeoLocation> getAllLocations(Customer customer);

	List<RestrictedLocation> getAllLocations(Person person);

	List<RestrictedLocation> getAllLocations(UserGroup group, Customer customer);

	List<RestrictedLocation> getAllGroupLocations(Customer customer);

	Date getRestrictedLocationLastUpdatedTime(UserGroup usergroup, Customer customer);

	LocationRestrictionView isInRestrictedLocation(Person person, double latitude, double longitude);

    /**
     * The group form carries the person and customer explicitly, where the shorter overload takes
     * only the person.
     */
    LocationRestrictionView isInRestrictedLocation(UserGroup userGroup, Person person, Customer customer, double latitude, double longitude);

	void removeAllRestrictedLocation(Person user);

	/**
	 * As with restrictLocation and the restriction checks, the group forms also need the Customer,
	 * while the person forms take the person alone.
	 */
	void removeAllRestrictedLocation(UserGroup group, Customer customer);

	void removeRestrictedLocation(RestrictedLocation oldRestrictLocationBo);

    RestrictedLocation restrictLocation(Person user, RestrictedLocation restrictLocationBo);

	RestrictedLocation restrictLocation(UserGroup group, Customer customer, RestrictedLocation restrictLocationBo);

	RestrictedLocation updateRestrictedLocation(RestrictedLocation restrictLocationBo);

	void updateTemplateLocation(RestrictedLocation oldRestrictLocationBo);

	PhysicalLocation getPhysicalLocation(Customer customer, Long locationId);

	PhysicalLocation updateLocation(PhysicalLocation location);

	void removeLocation(PhysicalLocation location);

	List<PhysicalLocation> getPhysicalLocations(Customer customer, String searchTerm);

	/**
	 * Job locations link to access locations. This call lists them for a job location,
	 * assignJobAccessLocation links a pair and returns a PhysicalLocation, and
	 * removeJobAccessLocation unlinks a pair.
	 */
	List<PhysicalLocation> getAccessLocations(PhysicalLocation jobLocationBo);

	PhysicalLocation assignJobAccessLocation(PhysicalLocation jobLocation, PhysicalLocation accessLocation);

	void removeJobAccessLocation(PhysicalLocation jobLocation, PhysicalLocation accessLocation);
}
