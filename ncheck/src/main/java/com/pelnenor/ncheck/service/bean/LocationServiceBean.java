/*
 * Spring service that manages a customer's location data: restricted locations assigned to a
 * person or a user group, up to ten named geo-location templates, a recent-location history, and
 * physical locations with their access-location mappings. Restriction checks collect the
 * applicable restricted locations through getAllLocations or getUnionLocations and pass them to
 * isInsideRadius, which measures each one with calculateDistance. Restricted locations are removed
 * by setting their deleted flag and saving. Removing a physical location first clears every listed
 * reference to it from mappings, tokens, devices, roster items, visit jobs and event logs, then
 * deletes the row.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.AccessLocationMapping;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.GeoLocation;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.RestrictedLocation;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.visit.VisitJob;
import com.pelnenor.ncheck.repository.AccessLocationMappingsRepository;
import com.pelnenor.ncheck.repository.ActionTokenRepository;
import com.pelnenor.ncheck.repository.DeviceRepository;
import com.pelnenor.ncheck.repository.EventlogRepository;
import com.pelnenor.ncheck.repository.GeoLocationRepository;
import com.pelnenor.ncheck.repository.PhysicalLocationRepository;
import com.pelnenor.ncheck.repository.RestrictedLocationRepository;
import com.pelnenor.ncheck.repository.RosterItemRepository;
import com.pelnenor.ncheck.repository.UnIdentifiedImageRepository;
import com.pelnenor.ncheck.repository.UserGroupMembershipRepository;
import com.pelnenor.ncheck.repository.VisitorJobRepository;
import com.pelnenor.ncheck.repository.specs.PhysicalLocationSpecs;
import com.pelnenor.ncheck.repository.specs.RestrictedLocationSpecs;
import com.pelnenor.ncheck.service.LocationService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.view.LocationRestrictionView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class LocationServiceBean implements LocationService {

	/**
	 * The logger is named after the LocationService interface, so log output appears under that
	 * name rather than under this bean.
	 */
	private static final Logger LOGGER = LogManager.getLogger(LocationService.class);

	/**
	 * Distances from calculateDistance come out in meters, so a restricted location's radius must
	 * also be in meters for the comparison in isInsideRadius to hold.
	 */
	private static final int EARTH_RADIUS = 6371000; // radius earth in meters

	@Autowired
	private GeoLocationRepository geoLocationRepository;

	@Autowired
	private PhysicalLocationRepository physicalLocationRepository;

	@Autowired
	private RestrictedLocationRepository restrictedLocationRepository;

	@Autowired
	private EventlogRepository eventlogRepository;

	@Autowired
	private UnIdentifiedImageRepository unIdentifiedImageRepository;

	@Autowired
	private UserGroupMembershipRepository userGroupMembershipRepository;

	@Autowired
	private AccessLocationMappingsRepository accessLocationMappingsRepository;

	@Autowired
	private ActionTokenRepository accesstokenRepository;

	@Autowired
	private RosterItemRepository rosterItemRepository;

	@Autowired
	private VisitorJobRepository visitorJobRepository;

	@Autowired
	private DeviceRepository deviceRepository;

	@Autowired
	private EntityManager entityManager;

	@Autowired
	private TransactionTemplate transactionTemplate;

	@Autowired
	private PersonService personService;

	/**
	 * Haversine great-circle distance; note the argument order is both latitudes first, then both
	 * longitudes. Example: two points one degree of latitude apart on the same meridian give
	 * latDistance 0.017453 rad, a about 7.615e-5, c about 0.017453, and a distance of about
	 * 111,195 m.
	 */
	private double calculateDistance(double lat1, double lat2, double lon1, double lon2) {

		double latDistance = Math.toRadians(lat2 - lat1);
		double lonDistance = Math.toRadians(lon2 - lon1);
		double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(lonDistance / 2)
				* Math.sin(lonDistance / 2);
		// c is the central angle in radians; the atan2 form keeps the result stable for very short
		// and very long distances.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double distance = EARTH_RADIUS * c;
		return distance;
	}

	/**
	 * The first location in list order whose radius exceeds the distance wins, not the nearest
	 * one, so callers' list order sets which group is returned. If no location contains the point,
	 * only locations that allow bypass are considered, and the one with the smallest overshoot
	 * supplies the group. When none allow bypass the result is a denial with a null group, because
	 * group is only set in the bypass branch.
	 */
	private LocationRestrictionView isInsideRadius(List<RestrictedLocation> restrictedLocations, double lat, double lon) {

		boolean isBypassed = false;
		double awayDistance = Double.MAX_VALUE;
		UserGroup group = null;

		// No restrictions means the point is always allowed, with no group attached.
		if (restrictedLocations == null || restrictedLocations.isEmpty()) {
			return new LocationRestrictionView(true, null);
		} else {
			for (RestrictedLocation geoLocation : restrictedLocations) {

				// Positive means inside by that many meters; a point exactly on the boundary gives
				// zero and counts as outside. Example: radius 100 m, point 150 m away gives -50,
				// which becomes an overshoot of 50 m if bypass is allowed.
				double distance = geoLocation.getRadius() - calculateDistance(geoLocation.getLatitude(), lat, geoLocation.getLongitude(), lon);

				if (distance > 0) {
					return new LocationRestrictionView(true, geoLocation.getAssignedGroup());
				} else if (geoLocation.isAllowBypass()) {
					isBypassed = true;
					if (awayDistance > Math.abs(distance)) {
						awayDistance = Math.abs(distance);
						group = geoLocation.getAssignedGroup();
					}
				}
			}
		}

		// The double-valued constructor carries the smallest overshoot in meters among the
		// bypassable locations.
		return isBypassed ? new LocationRestrictionView(awayDistance, group) : new LocationRestrictionView(false, group);
	}

	@Override
	public List<GeoLocation> getAllLocations(Customer customer) {
		// Returns the named geo-location templates that updateTemplateLocation stores.
		return geoLocationRepository.findByCustomer(customer);
	}

	@Override
	public List<RestrictedLocation> getAllLocations(Person person) {
		// Person-scoped restrictions, looked up within the person's own customer.
		return restrictedLocationRepository.findAll(RestrictedLocationSpecs.filter(person.getCustomer(), null, person, false));
	}

	@Override
	public List<RestrictedLocation> getAllLocations(UserGroup group, Customer customer) {
		return restrictedLocationRepository.findAll(RestrictedLocationSpecs.filter(customer, group, null, false));
	}

	@Override
	public List<RestrictedLocation> getAllGroupLocations(Customer customer) {
		// Restrictions assigned to user groups for the customer.
		return restrictedLocationRepository.findAll(RestrictedLocationSpecs.filterUserGroupRestrictions(customer, null));
	}

	@Override
	public Date getRestrictedLocationLastUpdatedTime(UserGroup group, Customer customer) {
		// Falls back to the epoch so callers never receive null when no restricted location exists
		// yet.
		Date maxModifiedAt = new Date(0);
		Date temp;

		// A null group asks for the last update across all user-group restrictions of the
		// customer.
		if (group == null) {
			temp = restrictedLocationRepository.findLastUpdateTimeByAllUserGroup(customer);
		} else {
			temp = restrictedLocationRepository.findLastUpdateTimeByAssignedGroupAndCustomer(group, customer);
		}

		if (temp != null) {
			maxModifiedAt = temp;
		}

		return maxModifiedAt;
	}

	@Override
	public PhysicalLocation getPhysicalLocation(Customer customer, Long locationId) {
		return physicalLocationRepository.findByIdAndCustomer(locationId, customer);
	}

	/**
	 * Builds at most 50 points: up to 20 from unidentified event logs, then the remainder from
	 * event logs.
	 */
	@Override
	public List<GeoLocation> getHistoryLocations(Customer customer) {
		List<GeoLocation> historyLocations = new ArrayList<GeoLocation>();

		// take the latitude, longitude and address of the latest 20 unidentified event logs with a location
		PageRequest pageRequest = PageRequest.of(0, 20);
		Page<UnIdentifiedEventLog> historyUnIdentifiedImages = unIdentifiedImageRepository.findByCustomerWithLocation(customer, pageRequest);
		if (historyUnIdentifiedImages.hasContent()) {
			List<UnIdentifiedEventLog> unIdentifiedImages = historyUnIdentifiedImages.getContent();
			for (UnIdentifiedEventLog img : unIdentifiedImages) {
				try {
					// Coordinates are stored as strings; rows whose values cannot be parsed are
					// dropped and do not count toward the totals.
					GeoLocation location = new GeoLocation(Double.parseDouble(img.getLatitude()), Double.parseDouble(img.getLongitude()), img.getAddress(),
							img.getCreatedAt());
					historyLocations.add(location);
				} catch (NumberFormatException e) {

				}
			}
		}

		// fill the list up to 50 entries from the event logs
		pageRequest = PageRequest.of(0, 50 - historyLocations.size());
		Page<Eventlog> eventlogHistory = eventlogRepository.findByCustomerWithLocation(customer, pageRequest);
		if (eventlogHistory.hasContent()) {
			List<Eventlog> eventlogs = eventlogHistory.getContent();
			for (Eventlog img : eventlogs) {

				try {
					GeoLocation location = new GeoLocation(Double.parseDouble(img.getLatitude()), Double.parseDouble(img.getLongitude()), img.getAddress(), img.getCreatedAt());
					historyLocations.add(location);
				} catch (NumberFormatException e) {

				}

			}
		}

		return historyLocations;
	}

	@Override
	public List<RestrictedLocation> getLocationsForPerson(Person person) {
		// Returns only the person's own restrictions, not the group ones that getUnionLocations
		// adds.
		return getAllLocations(person);
	}

	@Override
	public RestrictedLocation getRestrictedLocation(Customer customer, Long locationId) {
		return restrictedLocationRepository.findByLocationIdAndCustomer(locationId, customer);
	}

	@Override
	public List<RestrictedLocation> getRestrictedLocationsForGroup(UserGroup group) {
		// Uses the group's own customer for the lookup.
		return getAllLocations(group, group.getCustomer());
	}

	@Override
	public List<RestrictedLocation> getRestrictedLocationsForGroups(Customer customer) {
		return restrictedLocationRepository.findGroupRestrictions(customer);
	}

	@Override
	public List<RestrictedLocation> getRestrictedLocationsForPeople(Set<Person> people) {
		return restrictedLocationRepository.findByAssignedUserIn(people);
	}

	@Override
	public List<RestrictedLocation> getRestrictedLocationsForUsers(Customer customer) {
		return restrictedLocationRepository.findPersonRestrictions(customer);
	}

	@Override
	public List<RestrictedLocation> getUnionLocations(Person person) {

		List<RestrictedLocation> restrictedLocations = new ArrayList<RestrictedLocation>();
		restrictedLocations.addAll(getAllLocations(person));
		Set<UserGroup> groups = userGroupMembershipRepository.findByCustomerAndMember(person.getCustomer(), person);
		if (groups != null) {
			for (UserGroup group : groups) {
				restrictedLocations.addAll(getAllLocations(group, person.getCustomer()));
			}
		}
		// Passing a null group and null person to the filter adds restrictions that are not tied
		// to either.
		restrictedLocations.addAll(getAllLocations(null, person.getCustomer()));

		return restrictedLocations;
	}

	/**
	 * Reports a duplicate when the same scope already holds a location at these exact coordinates,
	 * unless the only match is excludeLocation, the one being edited. Example: matches [X] with X
	 * excluded gives false; [X, Y] or [Y] gives true. The contains check relies on
	 * RestrictedLocation equality.
	 */
	@Override
	public boolean isDuplicateLocation(Customer customer, UserGroup usergroup, Person person, double latitude, double longitude, RestrictedLocation excludeLocation) {
		Specification<RestrictedLocation> specs = RestrictedLocationSpecs.filter(customer, usergroup, person, false);
		specs = Specification.where(specs).and(RestrictedLocationSpecs.equalLatAndLon(latitude, longitude));

		List<RestrictedLocation> duplicateLocations = restrictedLocationRepository.findAll(specs);
		return !duplicateLocations.isEmpty() && (excludeLocation == null || (duplicateLocations.size() != 1 || !duplicateLocations.contains(excludeLocation)));
	}

	@Override
	public LocationRestrictionView isInRestrictedLocation(Person person, double latitude, double longitude) {
		List<RestrictedLocation> restrictedLocations = getUnionLocations(person);
		return isInsideRadius(restrictedLocations, latitude, longitude);

	}

	@Override
	public LocationRestrictionView isInRestrictedLocation(UserGroup userGroup, Person person, Customer customer, double latitude, double longitude) {
		List<RestrictedLocation> restrictedLocations = new ArrayList<RestrictedLocation>();
		restrictedLocations.addAll(getAllLocations(userGroup, customer));

		restrictedLocations.addAll(getAllLocations(person));
		return isInsideRadius(restrictedLocations, latitude, longitude);
	}

	@Override
	public void removeAllRestrictedLocation(Person person) {

		// Soft delete: each record is flagged and saved individually, so it remains in the
		// repository.
		List<RestrictedLocation> restrictedLocations = getAllLocations(person);
		for (RestrictedLocation restrictedLocation : restrictedLocations) {
			restrictedLocation.setDeleted(true);
			restrictedLocationRepository.save(restrictedLocation);
		}
	}

	@Override
	public void removeAllRestrictedLocation(UserGroup userGroup, Customer customer) {

		List<RestrictedLocation> restrictedLocations = getAllLocations(userGroup, customer);
		for (RestrictedLocation restrictedLocation : restrictedLocations) {
			restrictedLocation.setDeleted(true);
			restrictedLocationRepository.save(restrictedLocation);
		}
	}

	/**
	 * Only person-assigned locations update the person's modified date; group-assigned ones leave
	 * any person untouched.
	 */
	@Override
	public void removeRestrictedLocation(RestrictedLocation existingLocation) {
		Person user = existingLocation.getAssignedUser();
		if (user != null) {
			personService.updateModifiedDate(user);
		}

		existingLocation.setDeleted(true);
		restrictedLocationRepository.save(existingLocation);

	}

	@Override
	public RestrictedLocation restrictLocation(Person person, RestrictedLocation restrictedLocation) {
		restrictedLocation.setAssignedGroup(null);
		restrictedLocation.setAssignedUser(person);
		personService.updateModifiedDate(person);
		restrictedLocation.setCustomer(person.getCustomer());
		restrictedLocation.setLocationId(null);
		return restrictedLocationRepository.save(restrictedLocation);
	}

	@Override
	public RestrictedLocation restrictLocation(UserGroup userGroup, Customer customer, RestrictedLocation restrictedLocation) {
		restrictedLocation.setAssignedGroup(userGroup);
		restrictedLocation.setAssignedUser(null);
		restrictedLocation.setLocationId(null);
		restrictedLocation.setCustomer(customer);
		return restrictedLocationRepository.save(restrictedLocation);
	}

	@Override
	public RestrictedLocation updateRestrictedLocation(RestrictedLocation existingRestrictedlocation) {
		return restrictedLocationRepository.save(existingRestrictedlocation);
	}

	/**
	 * Does nothing when the name is empty or the coordinates fall outside -90..90 latitude and
	 * -180..180 longitude. Otherwise a template with the same name is replaced, the oldest
	 * templates by modifiedAt are trimmed, and the new template is saved, keeping at most ten per
	 * customer.
	 */
	@Override
	public void updateTemplateLocation(RestrictedLocation existingRestrictedLocation) {
		if (existingRestrictedLocation.getName() != null && existingRestrictedLocation.getName().length() > 0 && existingRestrictedLocation.getLatitude() >= -90
				&& existingRestrictedLocation.getLatitude() <= 90 && existingRestrictedLocation.getLongitude() >= -180 && existingRestrictedLocation.getLongitude() <= 180) {

			if (existingRestrictedLocation.getName() != null && existingRestrictedLocation.getName().length() > 0) {
				geoLocationRepository.removeByCustomerAndName(existingRestrictedLocation.getCustomer(), existingRestrictedLocation.getName());
			}

			// ensure only 10 entries are kept
			long cnt = geoLocationRepository.countByCustomer(existingRestrictedLocation.getCustomer());
			if (cnt >= 10) {
				Sort sort = Sort.by(Sort.Direction.ASC, "modifiedAt");

				// Deletes enough of the oldest entries to leave nine before the new save brings
				// the total to ten. Example: cnt 12 gives a page of 3 deletions.
				PageRequest page = PageRequest.of(0, (int) cnt - 9, sort);
				Page<GeoLocation> locations = geoLocationRepository.findByCustomer(existingRestrictedLocation.getCustomer(), page);
				geoLocationRepository.deleteAll(locations.getContent());
			}

			GeoLocation geoLocation = new GeoLocation();
			geoLocation.setName(existingRestrictedLocation.getName());
			geoLocation.setDescription(existingRestrictedLocation.getDescription());
			geoLocation.setAddress(existingRestrictedLocation.getAddress());
			geoLocation.setLongitude(existingRestrictedLocation.getLongitude());
			geoLocation.setLatitude(existingRestrictedLocation.getLatitude());
			geoLocation.setCustomer(existingRestrictedLocation.getCustomer());
			geoLocationRepository.save(geoLocation);
		}

	}

	@Override
	public PhysicalLocation updateLocation(PhysicalLocation location) {
		// The saved instance is returned; callers should use it rather than the argument.
		location = physicalLocationRepository.save(location);
		return location;
	}

	@Override
	@Transactional
	public void removeLocation(final PhysicalLocation location) {
		LOGGER.info("Removing physical location: {}\t{} ", location.getId(), location.getName());

		LOGGER.info("Removing physical location mappings");
		// Mappings are removed in both directions, where the location is the job side and where it
		// is the access side.
		accessLocationMappingsRepository.deleteByPhysicalLocation(location);
		LOGGER.info("Removing access location mappings");
		accessLocationMappingsRepository.deleteByAccessLocation(location);
		LOGGER.info("Removing access tokens");
		accesstokenRepository.deleteByDeviceLocation(location);
		LOGGER.info("Removing from devices");
		Collection<Device> updatedDevices = deviceRepository.findByLocation(location);
		updatedDevices.forEach(r -> r.setLocation(null));
		deviceRepository.saveAll(updatedDevices);
		LOGGER.info("Removing from roster items");
		Collection<RosterItem> updatedRosterItems = rosterItemRepository.findByJobLocation(location);
		updatedRosterItems.forEach(r -> r.setJobLocation(null));
		rosterItemRepository.saveAll(updatedRosterItems);
		LOGGER.info("Removing from visit job items");
		Collection<VisitJob> updatedVisitJobs = visitorJobRepository.findByVisitJobLocation(location);
		updatedVisitJobs.forEach(r -> r.setVisitJobLocation(null));
		visitorJobRepository.saveAll(updatedVisitJobs);
		LOGGER.info("Remove from Eventlogs");

		// clear the physical location reference of the event logs with a native query
		transactionTemplate.execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				entityManager.createNativeQuery("UPDATE eventlog SET physical_location_id = NULL WHERE  physical_location_id = :location_id")
						.setParameter("location_id", location.getId()).executeUpdate();
			}
		});

		physicalLocationRepository.delete(location);
	}

	@Override
	public List<PhysicalLocation> getPhysicalLocations(Customer customer, String searchTerm) {

		return physicalLocationRepository.findAll(PhysicalLocationSpecs.filter(customer, searchTerm));
	}

	@Override
	public List<PhysicalLocation> getAccessLocations(PhysicalLocation jobLocation) {

		// Mapped through a set to drop repeated access locations; the resulting list order is not
		// defined.
		List<PhysicalLocation> locations = new ArrayList<>();
		List<AccessLocationMapping> locationMappings = accessLocationMappingsRepository.findByPhysicalLocation(jobLocation);
		if (locationMappings != null) {
			Set<PhysicalLocation> t = locationMappings.stream().map(AccessLocationMapping::getAccessLocation).collect(Collectors.toSet());
			locations.addAll(t);
		}

		return locations;
	}

	@Override
	public PhysicalLocation assignJobAccessLocation(PhysicalLocation jobLocation, PhysicalLocation accessLocation) {
		AccessLocationMapping visitJobAccessLocation = accessLocationMappingsRepository.findByPhysicalLocationAndAccessLocation(jobLocation, accessLocation);
		if (visitJobAccessLocation == null) {
			visitJobAccessLocation = new AccessLocationMapping();
			visitJobAccessLocation.setPhysicalLocation(jobLocation);
			visitJobAccessLocation.setAccessLocation(accessLocation);
			accessLocationMappingsRepository.save(visitJobAccessLocation);
		}
		return jobLocation;
	}

	@Override
	public void removeJobAccessLocation(PhysicalLocation jobLocation, PhysicalLocation accessLocation) {
		// Removing a mapping that does not exist does nothing.
		AccessLocationMapping visitJobAccessLocation = accessLocationMappingsRepository.findByPhysicalLocationAndAccessLocation(jobLocation, accessLocation);
		if (visitJobAccessLocation != null) {
			accessLocationMappingsRepository.delete(visitJobAccessLocation);
		}
	}

}
