/*
 * Exposes visitor-administration REST endpoints under a web prefix and an API prefix, limited to
 * admin and visitor-admin roles, and hands all actual work to the shared AdminController.
 * Endpoints that act on one person first resolve the caller's customer from the Authentication.
 * They then load that customer's not-deleted person and forward the request only when that
 * person's type is VISITOR. Otherwise they build the error response themselves. Biometric deletion
 * applies the same rule through the person attached to the authentication data record. The roster,
 * device, peripheral, visit, pass, appointment, template, event and location endpoints pass their
 * arguments through unchanged, so any checks and results there come from the delegate.
 */
package com.pelnenor.ncheck.controller.visit;

import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.RosterType;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.TemplateData;
import com.pelnenor.ncheck.bo.UpdatePerson;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;
import com.pelnenor.ncheck.bo.setting.DeviceConfiguration;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.view.ActionTokenRequest;
import com.pelnenor.ncheck.bo.view.DeviceConfigurationView;
import com.pelnenor.ncheck.bo.view.EnrollmentStatusView;
import com.pelnenor.ncheck.bo.view.IdDataSubType;
import com.pelnenor.ncheck.bo.view.visit.MultiVisitRequestResponse;
import com.pelnenor.ncheck.bo.view.visit.MultipleVisitRequestView;
import com.pelnenor.ncheck.bo.view.visit.VisitRequestResponse;
import com.pelnenor.ncheck.bo.view.visit.VisitRequestView;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;
import com.pelnenor.ncheck.bo.visit.VisitorPass;
import com.pelnenor.ncheck.controller.AdminController;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every route is reachable under both prefixes and needs one of the two listed roles. Each
 * person-level handler repeats the same steps: resolve the customer, fetch the not-deleted person,
 * test for VISITOR, then delegate. A new person endpoint should copy that sequence rather than
 * call the delegate directly, or the visitor check is lost for that route.
 */
@RestController
@Secured({ "ROLE_ADMIN", "ROLE_VISITOR_ADMIN" })
@RequestMapping(value = { "/web/visit_admin", "/api/visit_admin" })
public class VisitorAdminController extends VisitorAdminAuditorController {

	// The delegate that performs every operation; this controller only decides whether to call it
	// and with which arguments. It receives the same Authentication, so it can resolve the caller
	// again on its own.
	@Autowired
	private AdminController adminController;
	// Used to load the target person for the visitor check, always together with the customer
	// resolved from the request, so the id alone never selects the person.
	@Autowired
	private PersonService personService;
	// Turns the request's Authentication into the Customer that scopes the person and
	// authentication-data lookups.
	@Autowired
	private OAuth2UserService oAuth2UserService;
	// Used only by deleteBiometric, to load the authentication data record whose owner is checked.
	@Autowired
	private AuthenticationService authenticationService;

	// Accepts a person update only when the submitted person is marked as a visitor. The type is
	// read from the request body, not from a stored record, so no lookup happens here. A visitor
	// update that also names a primary group is refused. Otherwise it goes to the delegate with
	// false as its second argument. Bean validation on the body runs before this method body.
	@Transactional
	@PostMapping(value = { "/user" })
	public NCheckResponse<Person> updatePerson(@Validated @RequestBody UpdatePerson updatePerson, Authentication auth) {
		// The null checks come first, so getPerson() and getPersonType() are never called on null.
		// For example, a body of {} has a null person and falls through to the generic rejection
		// at the end.
		if (updatePerson != null && updatePerson.getPerson() != null
				&& updatePerson.getPerson().getPersonType() == Person.PersonType.VISITOR) {
			if (updatePerson.getPrimaryGroup() != null) {
				return new NCheckResponse<Person>(null, NCheckResponseStatus.INVALID_PARAMETERS,
						"Cannot set group for visitors");
			} else {
				return adminController.updatePerson(updatePerson, false, auth);
			}

		}
		// A null body, a missing person or a non-visitor type all end here with INVALID_PARAMETERS
		// and an empty message, unlike the group case, which explains itself.
		return new NCheckResponse<Person>(null, NCheckResponseStatus.INVALID_PARAMETERS, "");
	}

	// The status segment is bound as a boolean, so /user/block/true/42/ forwards status true for
	// person 42, but only when 42 is a not-deleted visitor of the caller's customer. The lookup
	// and the delegated call both run while this method's transaction is active.
	@Transactional
	@PostMapping(value = { "/user/block/{status}/{person_id}/" })
	public NCheckResponse<Person> blockPerson(@PathVariable(value = "person_id") long person_id,
			@PathVariable(value = "status") boolean status, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

		final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson != null && existingPerson.getPersonType() == Person.PersonType.VISITOR) {
			return adminController.blockPerson(person_id, status, auth);
		} else {
			// Unknown ids, deleted persons and non-visitors all get the same USER_NOT_AVAILABLE
			// reply, so a caller cannot tell these cases apart.
			return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
		}
	}

	// Same customer-scoped visitor check as blockPerson. This handler has no @Transactional, so
	// this method does not bind the lookup and the delegated delete into one transaction.
	@DeleteMapping(value = { "/user/{person_id}/" })
	public NCheckResponse<Person> deletePerson(@PathVariable(value = "person_id") long person_id, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson != null && existingPerson.getPersonType() == Person.PersonType.VISITOR) {
			return adminController.deletePerson(person_id, auth);
		} else {
			return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid user.");
		}
	}

	// The request body is forwarded as a raw string; this controller does not parse or check its
	// format.
	@PostMapping(value = { "/user/custom/{person_id}/" })
	public NCheckResponse<CustomData> setPersonCustomData(@PathVariable(value = "person_id") long person_id,
			@RequestBody String data, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson != null && existingPerson.getPersonType() == Person.PersonType.VISITOR) {
			return adminController.setPersonCustomData(person_id, data, auth);
		} else {
			return new NCheckResponse<CustomData>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");
		}
	}

	// Uploads a file for the custom field named by field_name. A failed check here answers
	// INVALID_PARAMETERS rather than the USER_NOT_AVAILABLE used by most person endpoints, and
	// this path has no trailing slash.
	@PostMapping(value = { "/user/custom/file/{person_id}" })
	public NCheckResponse<Boolean> updatePersonCustomFile(@PathVariable(value = "person_id") long person_id,
			@RequestParam("field_name") String field_name, @RequestParam("file") MultipartFile file,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson != null && existingPerson.getPersonType() == Person.PersonType.VISITOR) {
			return adminController.updatePersonCustomFile(person_id, field_name, file, auth);
		} else {
			return new NCheckResponse<Boolean>(null, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid person id");
		}
	}

	// Removes the stored file for one custom field of a visitor, keyed by field_name.
	@DeleteMapping(value = { "/user/custom/file/{person_id}" })
	public NCheckResponse<Boolean> deletePersonCustomFile(@PathVariable(value = "person_id") long person_id,
			@RequestParam("field_name") String field_name, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson != null && existingPerson.getPersonType() == Person.PersonType.VISITOR) {
			// Once the visitor check passes, the delegate's reply is returned as it is.
			return adminController.deletePersonCustomFile(person_id, field_name, auth);
		} else {
			// The rejection carries false as its payload instead of null, so a caller reading the
			// payload gets a definite boolean.
			return new NCheckResponse<Boolean>(false, NCheckResponseStatus.INVALID_PARAMETERS, "Invalid person id");
		}
	}

	// The multipart part must be named imagefile; after the visitor check it is passed on
	// untouched.
	@RequestMapping(value = { "/user/thumbnail/{person_id}/" }, method = RequestMethod.POST)
	public NCheckResponse<Person> setPersonThumbnail(@PathVariable("person_id") long person_id,
			@RequestParam("imagefile") MultipartFile image, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson != null && existingPerson.getPersonType() == Person.PersonType.VISITOR) {
			return adminController.setPersonThumbnail(person_id, image, auth);
		} else {
			return new NCheckResponse<Person>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "Invalid person id");

		}
	}

	// Enrolls a biometric of the path's modality for a visitor. secret, imagefile and template are
	// each optional here, so the delegate, not this method, decides which of them a given modality
	// needs. duplicate_check is true when the parameter is absent, and sending
	// duplicate_check=false forwards false.
	@PostMapping(value = { "/user/biometric/{modality}/{person_id}/" })
	public NCheckResponse<EnrollmentStatusView> enrollbiometric(@PathVariable(value = "person_id") long person_id,
			@PathVariable(value = "modality") BiometricType modality,
			@RequestParam(value = "secret", required = false) String secret,
			@RequestParam(value = "imagefile", required = false) MultipartFile image,
			@RequestParam(value = "template", required = false) MultipartFile template,
			@RequestParam(value = "duplicate_check", required = false, defaultValue = "true") boolean duplicateCheck,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

		final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson != null && existingPerson.getPersonType() == Person.PersonType.VISITOR) {
			return adminController.enrollbiometric(person_id, modality, secret, image, template, duplicateCheck, auth);
		} else {
			return new NCheckResponse<EnrollmentStatusView>(null, NCheckResponseStatus.USER_NOT_AVAILABLE,
					"Invalid user.");
		}
	}

	// The id here names an authentication data record rather than a person, so ownership is
	// checked through the person attached to that record. The record is fetched together with the
	// caller's customer.
	@Transactional
	@DeleteMapping(value = { "/user/biometric/{data_id}" })
	public NCheckResponse<AuthenticationData> deleteBiometric(@PathVariable(value = "data_id") long data_id,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		AuthenticationData authData = authenticationService.getAuthenticationData(customer, data_id);
		if (authData != null && authData.getPerson().getPersonType() == Person.PersonType.VISITOR) {
			return adminController.deleteBiometric(data_id, auth);
		} else {
			// A missing record or a non-visitor owner yields a bare INVALID_PARAMETERS response
			// with no payload or message.
			return new NCheckResponse<AuthenticationData>(NCheckResponseStatus.INVALID_PARAMETERS);
		}
	}

	// Enrolls a visitor from several unidentified images whose ids arrive as a JSON array body.
	// The visitor check covers only the person id; this method does not inspect the listed image
	// ids before forwarding them.
	@Transactional
	@PostMapping(value = "/user/biometric/{person_id}/unidentified/")
	public NCheckResponse<Map<Long, EnrollmentStatusView>> enrollBiometricFromUnIdentifiedImages(
			@PathVariable(value = "person_id") long person_id,
			@RequestParam(value = "duplicate_check", required = false, defaultValue = "true") boolean duplicateCheck,
			@RequestBody List<Long> unidentifiedIds, Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);

		final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson != null && existingPerson.getPersonType() == Person.PersonType.VISITOR) {
			return adminController.enrollBiometricFromUnIdentifiedImages(person_id, duplicateCheck, unidentifiedIds,
					auth);
		} else {
			return new NCheckResponse<Map<Long, EnrollmentStatusView>>(null, NCheckResponseStatus.USER_NOT_AVAILABLE,
					"person id invalid");
		}
	}

	// Single-image form of the handler above: the unidentified id-data record is named in the path
	// instead of the body, and duplicate_check again defaults to true.
	@Transactional
	@PostMapping(value = "/user/biometric/{person_id}/unidentified/iddata/{unidentifiedIddataId}")
	public NCheckResponse<Boolean> enrollBiometricFromUnIdentifiedImage(
			@PathVariable(value = "person_id") long person_id,
			@PathVariable(value = "unidentifiedIddataId") Long unidentifiedIddataId,
			@RequestParam(value = "duplicate_check", required = false, defaultValue = "true") boolean duplicateCheck,
			Authentication auth) {
		Customer customer = oAuth2UserService.getOAuth2CurrentCustomer(auth);
		final Person existingPerson = personService.getNotDeletedPersonByPersonId(customer, person_id);
		if (existingPerson != null && existingPerson.getPersonType() == Person.PersonType.VISITOR) {
			return adminController.enrollBiometricFromUnIdentifiedImage(person_id, unidentifiedIddataId,
					duplicateCheck, auth);
		} else {
			return new NCheckResponse<Boolean>(null, NCheckResponseStatus.USER_NOT_AVAILABLE, "person id invalid");
		}
	}

	// From here on, handlers forward their arguments without any visitor check, so any restriction
	// on the target record comes from the delegate. update_eventlogs_from is optional and is
	// forwarded as null when absent.
	@PostMapping(value = { "/task" })
	public NCheckResponse<Task> updateTask(@RequestBody Task task,
			@RequestParam(value = "update_eventlogs_from", required = false) String update_eventlogs_from,
			Authentication auth) {
		return adminController.updateTask(task, update_eventlogs_from, auth);
	}

	// Roster fields come as query parameters, plus an optional VisitScheduleConfig body that is
	// null when omitted. Spring fills these defaults when a parameter is absent: roster_id -1,
	// no_end_date true, repetition 1, roster_type and booking_period WEEKLY, booking_period_value
	// 1, shift_items false.
	@PostMapping(value = { "/roster" })
	public NCheckResponse<Roster> updateRoster(
			@RequestParam(value = "roster_id", required = false, defaultValue = "-1") Long roster_id,
			@RequestParam(value = "roster_name", required = true) String roster_name,
			@RequestParam(value = "roster_description", required = false) String roster_description,
			@RequestParam(value = "start_date", required = true) String start_date,
			@RequestParam(value = "no_end_date", required = false, defaultValue = "true") Boolean no_end_date,
			@RequestParam(value = "end_date", required = false) String end_date,
			@RequestParam(value = "repetition", required = false, defaultValue = "1") Integer repetition,
			@RequestParam(value = "roster_type", required = false, defaultValue = "WEEKLY") RosterType roster_type,
			@RequestParam(value = "shift_items", required = false, defaultValue = "false") Boolean shift_items,
			@RequestParam(value = "roster_creator", required = false) Roster.RosterCreator rosterCreator,
			@RequestParam(value = "booking_period", required = false, defaultValue = "WEEKLY") RosterType bookingPeriod,
			@RequestParam(value = "booking_period_value", required = false, defaultValue = "1") Integer bookingPeriodValue,
			@RequestParam(value = "booking_start_before", required = false) Long bookingStartBefore,
			@RequestParam(value = "booking_end_after", required = false) Long bookingEndAfter,
			@RequestParam(name = "pass_generation_strategy", required = false) Roster.PassGenerationStrategy passGenerationStrategy,
			@RequestBody(required = false) VisitScheduleConfig visitScheduleConfig, Authentication auth) {
		// The delegate takes passGenerationStrategy before bookingPeriod, which differs from the
		// order of the parameters above. Check positions against the delegate's signature when
		// adding or moving arguments.
		return adminController.updateRoster(roster_id, roster_name, roster_description, start_date, no_end_date,
				end_date, repetition, roster_type, shift_items, rosterCreator, passGenerationStrategy, bookingPeriod,
				bookingPeriodValue, bookingStartBefore, bookingEndAfter, visitScheduleConfig, auth);
	}

	// The roster custom data body is a raw string, forwarded unparsed as with persons.
	@RequestMapping(value = "/roster/{rosterId}/custom", method = RequestMethod.POST)
	public NCheckResponse<CustomData> setRosterCustomData(@PathVariable("rosterId") long rosterId,
			@RequestBody String data, Authentication auth) {
    	return adminController.setRosterCustomData(rosterId, data, auth);
	}

	@RequestMapping(value = { "/roster/{roster_id}/thumbnail" }, method = RequestMethod.POST)
	public NCheckResponse<Void> setRosterThumbnail(@PathVariable("roster_id") long roster_id,
			@RequestParam("imagefile") MultipartFile image, Authentication auth) {
    	return adminController.setRosterThumbnail(roster_id, image, auth);
	}

	// day_numbers comes from the JSON body, while task_id and roster_id are required query
	// parameters. start_date and end_date are optional strings, and this method does not check
	// their format.
	@PostMapping(value = "/roster/item/create")
	public NCheckResponse<List<RosterItem>> createRosterItems(@RequestBody List<Integer> day_numbers,
			@RequestParam(value = "task_id") Long task_id, @RequestParam(value = "roster_id") Long roster_id,
			@RequestParam(value = "start_date", required = false) String start_date,
			@RequestParam(value = "end_date", required = false) String end_date, Authentication auth) {
		return adminController.createRosterItems(day_numbers, task_id, roster_id, start_date, end_date, auth);
	}

	@DeleteMapping(value = { "/roster/item/{roster_item_id}" })
	public NCheckResponse<RosterItem> deleteRosterItem(@PathVariable("roster_item_id") long roster_item_id,
			Authentication auth) {
		return adminController.deleteRosterItem(roster_item_id, auth);
	}

	@RequestMapping(value = "/roster/item/custom/{rosterItemId}/", method = RequestMethod.POST)
	public NCheckResponse<CustomData> setRosterItemCustomData(@PathVariable("rosterItemId") long rosterItemId,
			@RequestBody String data, Authentication auth) {
    	return adminController.setRosterItemCustomData(rosterItemId, data, auth);
	}

	// The body may be omitted, in which case null is forwarded as the configuration list.
	@RequestMapping(value = "/roster/{rosterId}/notification_configuration", method = RequestMethod.POST)
	public NCheckResponse<List<RosterNotificationConfiguration>> updateNotificationConfiguration(
			@PathVariable("rosterId") long rosterId,
			@RequestBody(required = false) List<RosterNotificationConfiguration> notificationConfigurations,
			Authentication auth) {
    	return adminController.updateNotificationConfiguration(rosterId, notificationConfigurations, auth);
	}

	// Device handlers act either by numeric device id or by device code string, depending on the
	// route. The code-based location routes use POST to set and DELETE to clear.
	@PostMapping(value = { "/device/unregister/{device_id}" })
	public NCheckResponse<Device> unRegisterDevice(@Validated @PathVariable("device_id") long device_id,
			Authentication auth) {
		return adminController.unRegisterDevice(device_id, auth);
	}

	@PostMapping(value = { "/device" })
	public NCheckResponse<Device> updateDevice(@Validated @RequestBody Device device, Authentication auth) {
		return adminController.updateDevice(device, auth);
	}

	@PostMapping(value = { "/device/{device_code}/location" })
	public NCheckResponse<Device> updateDeviceLocation(@PathVariable("device_code") String device_code,
			@RequestParam("location_id") long locationId, Authentication auth) {
		return adminController.updateDeviceLocation(device_code, locationId, auth);
	}

	@DeleteMapping(value = { "/device/{device_code}/location" })
	public NCheckResponse<Device> deleteDeviceLocation(@PathVariable("device_code") String device_code,
			Authentication auth) {
		return adminController.deleteDeviceLocation(device_code, auth);
	}

	@PostMapping(value = { "/device/custom/{device_id}/" })
	public NCheckResponse<CustomData> setDeviceCustomData(@PathVariable(value = "device_id") long device_id,
			@RequestBody String data, Authentication auth) {
		return adminController.setDeviceCustomData(device_id, data, auth);
	}

	@Transactional
	@PostMapping(value = { "/device/block/{status}/{device_id}/" })
	public NCheckResponse<Device> blockDevice(@PathVariable(value = "device_id") long device_id,
			@PathVariable(value = "status") boolean status, Authentication auth) {
		return adminController.blockDevice(device_id, status, auth);
	}

	// The query parameter named new is bound to _new because new is a Java keyword. When omitted,
	// deviceid and location_id arrive as -1 and new as false, and an absent body is forwarded as
	// null.
	@Transactional
	@PostMapping(value = { "/device/group_token/{groupId}/" })
	public NCheckResponse<ActionToken> generateRegisterGroupToken(@PathVariable(value = "groupId") long groupId,
			@RequestParam(value = "deviceid", required = false, defaultValue = "-1") long deviceid,
			@RequestParam(value = "new", required = false, defaultValue = "false") boolean _new,
			@RequestParam(value = "location_id", required = false, defaultValue = "-1") Long locationId,
			@RequestBody(required = false) ActionTokenRequest actionTokenRequest, Authentication auth) {
		return adminController.generateRegisterGroupToken(groupId, deviceid, _new, locationId, actionTokenRequest,
				auth);
	}

	@DeleteMapping(value = { "/device/token/{token_id}/" })
	public NCheckResponse<ActionToken> deleteExistingToken(@PathVariable(value = "token_id") long token_id,
			Authentication auth) {
		return adminController.deleteExistingToken(token_id, auth);
	}

	// key must match a SettingsKey constant or Spring rejects the request before this method runs.
	// value is optional and may be forwarded as null.
	@PostMapping(value = { "/device/setting/device/{device_id}" })
	public NCheckResponse<DeviceConfiguration> setDeviceSettings(@PathVariable("device_id") long device_id,
			@RequestParam("key") SettingsKey key, @RequestParam(value = "value", required = false) String value,
			Authentication auth) {
		return adminController.setDeviceSettings(device_id, key, value, auth);
	}

	@DeleteMapping(value = { "/device/setting/device/{device_id}" })
	public NCheckResponse<Void> removeDeviceSettings(@PathVariable("device_id") long device_id,
			@RequestParam("key") SettingsKey key, Authentication auth) {
		return adminController.removeDeviceSettings(device_id, key, auth);
	}

	// The body is bound as a DeviceConfigurationView even though the parameter is named
	// peripheralConfiguration.
	@Transactional
	@PostMapping(value = { "/device/{deviceId}/configuration" })
	public NCheckResponse<Device> updateDeviceConfiguration(@PathVariable("deviceId") long deviceId,
			@RequestBody DeviceConfigurationView peripheralConfiguration, Authentication auth) {
		return adminController.updateDeviceConfiguration(deviceId, peripheralConfiguration, auth);
	}

	@DeleteMapping(value = { "/device/{deviceId}/configuration" })
	public NCheckResponse<Device> deleteDeviceConfiguration(@PathVariable(value = "deviceId") long deviceId,
			Authentication auth) {
		return adminController.deleteDeviceConfiguration(deviceId, auth);
	}

	// peripheral_name and peripheral_type may be null, but blocked defaults to false, so an update
	// that omits it still forwards false.
	@PostMapping(value = { "/peripheral/{peripheral_id}" })
	public NCheckResponse<Peripheral> updatePeripheral(@PathVariable("peripheral_id") Long peripheral_id,
			@RequestParam(value = "peripheral_name", required = false) String peripheral_name,
			@RequestParam(value = "peripheral_type", required = false) IdDataSubType peripheralType,
			@RequestParam(value = "blocked", required = false, defaultValue = "false") Boolean blocked,
			Authentication auth) {
		return adminController.updatePeripheral(peripheral_id, peripheral_name, peripheralType, blocked, auth);
	}

	// @Valid runs bean validation on the request view first; a violation ends the request before
	// the delegate is reached.
	@RequestMapping(value = "/visit/visit_request", method = RequestMethod.POST)
	public NCheckResponse<VisitRequestResponse> requestVisit(@Valid @RequestBody VisitRequestView visitRequest,
			Authentication auth) {
		return adminController.requestVisit(visitRequest, auth);
	}

	// The multiple-visit view is validated the same way before being forwarded whole.
	@RequestMapping(value = "/visit/multiple_visit_request", method = RequestMethod.POST)
	public NCheckResponse<MultiVisitRequestResponse> requestMultipleVisit(
			@Valid @RequestBody MultipleVisitRequestView visitRequest, Authentication auth) {
		return adminController.requestMultipleVisit(visitRequest, auth);
	}

	@PostMapping(value = { "/visit" })
	public NCheckResponse<Visit> updateVisit(@RequestBody Visit visit, Authentication auth) {
		return adminController.updateVisit(visit, auth);
	}

	@DeleteMapping(value = { "/visit/{visitId}" })
	public NCheckResponse<Void> deleteVisit(@PathVariable(value = "visitId") long visitId, Authentication auth) {
		return adminController.deleteVisit(visitId, auth);
	}

	// Pass handlers identify a pass only by its pass_code query parameter, which is required.
	@PostMapping(value = { "/visitor_pass" })
	public NCheckResponse<VisitorPass> createVisitorPass(@RequestParam(name = "pass_code") String passCode,
			Authentication auth) {
		return adminController.createVisitorPass(passCode, auth);
	}

	@DeleteMapping(value = { "/visitor_pass" })
	public NCheckResponse<VisitorPass> deleteVisitorPass(@RequestParam(name = "pass_code") String passCode,
			Authentication auth) {
		return adminController.deleteVisitorPass(passCode, auth);
	}

	// person_id is optional and is forwarded as -1 when absent.
	@PostMapping(value = { "/visitor_pass/assign" })
	public NCheckResponse<VisitorPass> assignVisitorPass(
			@RequestParam(name = "pass_code", required = true) String passCode,
			@RequestParam(name = "person_id", required = false, defaultValue = "-1") Long personId,
			Authentication auth) {
		return adminController.assignVisitorPass(passCode, personId, auth);
	}

	// job_id, location_id, slot_time and slot_occupancy each default to -1 when omitted and are
	// forwarded as -1.
	@PostMapping(value = "/visit/roster_item/{rosterItemId}/")
	public NCheckResponse<RosterItem> updateRosterItemVisitJobSettings(
			@PathVariable(value = "rosterItemId") long rosterItemId,
			@RequestParam(name = "job_id", required = false, defaultValue = "-1") Long jobId,
			@RequestParam(name = "location_id", required = false, defaultValue = "-1") Long locationId,
			@RequestParam(name = "slot_time", required = false, defaultValue = "-1") Long slotTime,
			@RequestParam(name = "slot_occupancy", required = false, defaultValue = "-1") Long slotOccupancy,
			Authentication auth) {
		return adminController.updateRosterItemVisitJobSettings(rosterItemId, jobId, locationId, slotTime,
				slotOccupancy, auth);
	}

	@PostMapping(value = { "/visit/appointment" })
	public NCheckResponse<VisitAppointment> updateAppointment(@RequestBody VisitAppointment updatedAppointment,
			Authentication auth) {
		return adminController.updateAppointment(updatedAppointment, auth);
	}

	// delete_visit defaults to true, so a request that gives only appointment_id forwards true
	// along with it.
	@DeleteMapping(value = { "/visit/appointment" })
	public NCheckResponse<VisitAppointment> deleteAppointment(
			@RequestParam(name = "appointment_id", required = true) Long appointmentId,
			@RequestParam(name = "delete_visit", required = false, defaultValue = "true") boolean deleteVisit,
			Authentication auth) {
		return adminController.deleteAppointment(appointmentId, deleteVisit, auth);
	}

	// notificationType is required, sendAt is an optional string, override defaults to true, and
	// the recipients arrive as a JSON list in the body.
	@RequestMapping(value = { "/visit/appointment/{appointmentId}/send_notification" }, method = RequestMethod.POST)
	public NCheckResponse<Void> sendAppointmentNotification(@PathVariable(value = "appointmentId") Long appointmentId,
			@RequestParam(value = "sendAt", required = false) String sendAt,
			@RequestParam(value = "override", required = false, defaultValue = "true") boolean override,
			@RequestParam(value = "notificationType", required = true) NotificationMessage.NotificationType notificationType,
			@RequestBody List<RosterNotificationConfiguration.NotificationRecipient> notificationRecipients,
			Authentication auth) {
		return adminController.sendAppointmentNotification(appointmentId, sendAt, override, notificationType,
				notificationRecipients, auth);
	}

	// Same shape as the appointment notification, but keyed by a template data id and with no
	// notification type parameter.
	@RequestMapping(value = { "/visit/appointment/templatedata/{templateDataId}/send_notification" }, method = RequestMethod.POST)
	public NCheckResponse<Void> sendVisitNoteNotification(
			@PathVariable(value = "templateDataId") Long templateDataId,
			@RequestParam(value = "sendAt", required = false) String sendAt,
			@RequestParam(value = "override", required = false, defaultValue = "true") boolean override,
			@RequestBody List<RosterNotificationConfiguration.NotificationRecipient> notificationRecipients,
			Authentication auth) {
		return adminController.sendVisitNoteNotification(templateDataId, sendAt, override, notificationRecipients,
				auth);
	}

	@RequestMapping(value = { "/templatedata/{dataId}" }, method = RequestMethod.DELETE)
	public NCheckResponse<Void> deleteTemplateData(@PathVariable(value = "dataId") long dataId,
			Authentication auth) {
		return adminController.deleteTemplateData(dataId, auth);
	}

	// Takes a multipart request whose templatedata part is bound to TemplateData and whose attach
	// part holds the files. @RequestPart treats both parts as required by default.
	@RequestMapping(value = { "/template/data" }, method = RequestMethod.POST, consumes = {
			"application/json", "multipart/form-data" })
	public NCheckResponse<Void> updateTemplateData(@RequestPart("templatedata") TemplateData templateDataJson,
			@RequestPart("attach") List<MultipartFile> attachFiles, Authentication auth) {
		return adminController.updateTemplateData(templateDataJson, attachFiles, auth);
	}

	// shift_date is a required string forwarded alongside the validated event body.
	@PostMapping(value = { "/event" })
	public NCheckResponse<Eventlog> updateEvent(@RequestParam(name = "shift_date") String shift_date,
			@Validated @RequestBody Eventlog eventlog, Authentication auth) {
		return adminController.updateEvent(shift_date, eventlog, auth);
	}

	// No name is given on the @PathVariable, so Spring binds it by the parameter's own name.
	// Renaming unidentified_image_id would stop it matching the route segment.
	@PostMapping("/event/image/{unidentified_image_id}")
	public NCheckResponse<Eventlog> updateEventWithUnidentifiedImage(
			@RequestParam(name = "shift_date", required = true) String shift_date,
			@Validated @RequestBody Eventlog eventlog, @PathVariable Long unidentified_image_id, Authentication auth) {
		return adminController.updateEventWithUnidentifiedImage(shift_date, eventlog, unidentified_image_id, auth);
	}

	@DeleteMapping(value = { "/event/{eventid}/" })
	public NCheckResponse<Eventlog> deleteEvent(@PathVariable("eventid") long eventid, Authentication auth) {
		return adminController.deleteEvent(eventid, auth);
	}

	// The {on} segment is forwarded as a string. The delegate's second argument is fixed at -1L
	// here, so callers of this route cannot supply it. person_id and shift_id default to -1.
	@PostMapping(value = { "/event/{on}/" })
	public NCheckResponse<Boolean> reEvaluateLogs(@PathVariable(value = "on") String on,
			@RequestParam(value = "person_id", required = false, defaultValue = "-1") long person_id,
			@RequestParam(value = "shift_id", required = false, defaultValue = "-1") long shift_id,
			Authentication auth) {
		return adminController.reEvaluateLogs(on, -1L, person_id, shift_id, auth);
	}

	// Location handlers forward ids and bodies unchanged to the delegate.
	@DeleteMapping(value = { "/physical_location/{location_id}" })
	public NCheckResponse<Boolean> deletePhysicalLocations(@PathVariable(value = "location_id") Long location_id,
			Authentication auth) {
		return adminController.deletePhysicalLocations(location_id, auth);
	}

	@PostMapping(value = { "/physical_location" })
	public NCheckResponse<PhysicalLocation> updatePhysicalLocations(@RequestBody PhysicalLocation physicalLocation,
			Authentication auth) {
		return adminController.updatePhysicalLocations(physicalLocation, auth);
	}

	// Both ids come from the path. The DELETE mapping on the same path forwards the same pair to
	// removeJobAccessLocation instead.
	@PostMapping(value = "/physical_location/{jobLocationId}/accesslocation/{accessLocationId}")
	public NCheckResponse<PhysicalLocation> updateJobAccessLocation(
			@PathVariable(value = "jobLocationId") Long jobLocationId,
			@PathVariable(value = "accessLocationId") Long accessLocationId, Authentication auth) {
		return adminController.updateJobAccessLocation(jobLocationId, accessLocationId, auth);
	}

	@DeleteMapping(value = "/physical_location/{jobLocationId}/accesslocation/{accessLocationId}")
	public NCheckResponse<PhysicalLocation> removeJobAccessLocation(
			@PathVariable(value = "jobLocationId") Long jobLocationId,
			@PathVariable(value = "accessLocationId") Long accessLocationId, Authentication auth) {
		return adminController.removeJobAccessLocation(jobLocationId, accessLocationId, auth);
	}
}
