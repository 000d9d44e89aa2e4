/*
 * Holds one person's details as a flat report row. The row is filled either from loose column
 * values or from a Person entity, and the class has only getters. The two column-value
 * constructors parse the stored custom data JSON text into a string map and keep the raw text
 * alongside it. The Person constructor copies only the raw JSON text, and it is the only one that
 * fills the deleted flag and the creation time.
 */
package com.pelnenor.ncheck.bo.view.report;

import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonView extends BaseReportView {

  private static final String TAG = PersonView.class.getSimpleName();

  private Long personId;

  private String employeeCode;

  private String firstName;

  private String lastName;

  private String email;

  private String primaryTelephone;

  private String address1;

  private String address2;

  private String city;

  private String country;

  private String stateProvinceRegion;

  private String zipOrPostalCode;

  private Boolean isBlocked;

  private Map<String, String> customdata;

  private String customDataJson;

  private Date createdAt;

  private boolean deleted;

  private String membership;
  
  public PersonView() {
  }

  /**
   * Builds a row from query column values without membership. The createdAt field stays null and
   * deleted stays false, because no argument supplies them.
   */
  public PersonView(Long person_id, String employee_code, String first_name, String last_name,
      String email, String primary_telephone, String address1, String address2, String city,
      String country, String state_province_region, String zip_or_postal_code, Boolean is_blocked,
      String customdata) {
    this.personId = person_id;
    this.employeeCode = employee_code;
    this.firstName = first_name;
    this.lastName = last_name;
    this.email = email;
    this.primaryTelephone = primary_telephone;
    this.address1 = address1;
    this.address2 = address2;
    this.city = city;
    this.country = country;
    this.stateProvinceRegion = state_province_region;
    this.zipOrPostalCode = zip_or_postal_code;
    this.isBlocked = is_blocked;
    // A null custom data argument leaves the map null but sets the JSON text to an empty object,
    // so this constructor never leaves customDataJson null.
    if (customdata != null) {
      customDataJson = customdata;
      // Every value is stored as text. For {"dept":"A","level":3,"x":null} the map becomes dept=A,
      // level=3 and x=null, and a nested object or array is kept as its JSON string.
      Map<String, String> map = new HashMap<>();
      // Malformed JSON is logged, not thrown. The map keeps whatever keys were read before the
      // failure, which is none if the text did not parse at all, and customDataJson still holds
      // the raw text.
      try {
        final JSONObject json = new JSONObject(customdata);
        final Iterator<?> keysItr = json.keys();
        while (keysItr.hasNext()) {
          String key = keysItr.next().toString();
          String value = json.isNull(key) ? null : json.get(key).toString();
          map.put(key, value);
        }
      } catch (JSONException e) {
        LoggerUtil.logError(TAG, "Custom data parsing failed", e);
      }
      this.customdata = map;
    } else {
      customDataJson = "{}";
    }
  }

  /**
   * Does the same parsing as the constructor above and also stores membership. The two bodies are
   * separate copies, so a change to one must be made to the other.
   */
  public PersonView(Long person_id, String employee_code, String first_name, String last_name,
      String email, String primary_telephone, String address1, String address2, String city,
      String country, String state_province_region, String zip_or_postal_code, Boolean is_blocked,
      String customdata,String membership) {

    this.personId = person_id;
    this.employeeCode = employee_code;
    this.firstName = first_name;
    this.lastName = last_name;
    this.email = email;
    this.primaryTelephone = primary_telephone;
    this.address1 = address1;
    this.address2 = address2;
    this.city = city;
    this.country = country;
    this.stateProvinceRegion = state_province_region;
    this.zipOrPostalCode = zip_or_postal_code;
    this.isBlocked = is_blocked;
    if (customdata != null) {
      customDataJson = customdata;    
      Map<String, String> map = new HashMap<>();
      try {
        final JSONObject json = new JSONObject(customdata);
        final Iterator<?> keysItr = json.keys();
        while (keysItr.hasNext()) {
          String key = keysItr.next().toString();
          String value = json.isNull(key) ? null : json.get(key).toString();
          map.put(key, value);
        }
      } catch (JSONException e) {
        LoggerUtil.logError(TAG, "Custom data parsing failed", e);
      }
      this.customdata = map;
    } else {
      customDataJson = "{}";
    }
    this.membership = membership;
  }

  /**
   * Copies values from the entity. Unlike the column constructors it never fills the custom data
   * map or membership. It leaves customDataJson null when the person has no custom data.
   */
  public PersonView(Person person) {
    this.personId = person.getPersonId();
    this.employeeCode = person.getEmployeeCode();
    this.email = person.getEmail();
    this.firstName = person.getFirstName();
    this.lastName = person.getLastName();
    this.primaryTelephone = person.getPrimaryTelephone();
    this.address1 = person.getAddress1();
    this.address2 = person.getAddress2();
    this.city = person.getCity();
    this.country = person.getCountry();
    this.stateProvinceRegion = person.getStateProvinceRegion();
    this.zipOrPostalCode = person.getZipOrPostalCode();
    this.isBlocked = person.isBlocked();
    this.deleted = person.isDeleted();
    this.createdAt = person.getCreatedAt();
    if (person.getCustomData() != null) {
      this.customDataJson = person.getCustomData().getJson();
    }
  }

  public Long getPersonId() {
    return personId;
  }

  public String getEmployeeCode() {
    return employeeCode;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getEmail() {
    return email;
  }

  public String getPrimaryTelephone() {
    return primaryTelephone;
  }

  public String getAddress1() {
    return address1;
  }

  public String getAddress2() {
    return address2;
  }

  public String getCity() {
    return city;
  }

  public String getCountry() {
    return country;
  }

  public String getStateProvinceRegion() {
    return stateProvinceRegion;
  }

  public String getZipOrPostalCode() {
    return zipOrPostalCode;
  }

  /**
   * Returns the same nullable Boolean as getIsBlocked.
   */
  public Boolean getBlocked() {
    return isBlocked;
  }

  /**
   * Returns the stored map itself, without copying it. The map is null for rows built from a
   * Person or from a null custom data argument.
   */
  public Map<String, String> getCustomdata() {
    return customdata;
  }

  public String getCustomDataJson() {
    return customDataJson;
  }

  public Boolean getIsBlocked() {
    return isBlocked;
  }

  public Date getCreatedAt() {
    return createdAt;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public String getMembership() {
    return membership;
  }
}
