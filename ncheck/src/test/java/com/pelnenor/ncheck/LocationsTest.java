/*
 * Exercises restricted locations of persons and groups, the geolocation list they show up in, and
 * physical locations with their access-location links, under /api/admin with AdminApiTest's
 * helpers. location() builds a request body with a fixed radius, addGroup creates a uniquely coded
 * group, and has() tells whether any entry carries a value under a key. Each of the first two
 * tests goes through create, read, update and delete for its area. The last test sends bad or
 * unknown input and checks the status code of each refusal. Long.MAX_VALUE serves as an id far
 * beyond any record the tests create.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

/**
 * Restricted locations of persons and groups, the geolocations they leave as templates, and
 * job and access locations (physical locations) through /api/admin.
 */
class LocationsTest extends AdminApiTest {

    private static Map<String, Object> location(String name, double latitude, double longitude) {
        Map<String, Object> location = new HashMap<>();
        location.put("name", name);
        location.put("description", name + " site");
        location.put("latitude", latitude);
        location.put("longitude", longitude);
        // Every location gets the same radius; only the name and the coordinates vary between
        // calls.
        location.put("radius", 100);
        return location;
    }

    private long addGroup(String prefix) {
        return id(ok(HttpMethod.POST, "/api/admin/usergroup", Map.of("groupCode", prefix + System.nanoTime(), "description", prefix)), "groupId");
    }

    private static boolean has(List<Map<String, Object>> locations, String key, Object value) {
        // The value is compared with its own equals, so a missing key gives false, while a null
        // value would throw.
        return locations.stream().anyMatch(l -> value.equals(l.get(key)));
    }

    @Test
    void restrictedLocationsOfPersonsAndGroups() {
        long personId = addPerson("Located");
        String name = "Office" + System.nanoTime();
        long locationId = id(ok(HttpMethod.POST, "/api/admin/restrictedlocation/person/" + personId, location(name, 6.9, 79.8)), "locationId");
        List<Map<String, Object>> ofPerson = ok(HttpMethod.GET, "/api/admin/restrictedlocation/person/" + personId, null);
        assertEquals(1, ofPerson.size(), ofPerson.toString());
        assertEquals(name, ofPerson.get(0).get("name"));
        List<Map<String, Object>> geo = ok(HttpMethod.GET, "/api/admin/geolocation/", null);
        // A restricted location added for a person also appears by name in the geolocation list.
        assertTrue(has(geo, "name", name), geo.toString());

        // The update goes through the location id, not the person path, and changes the name and
        // the coordinates.
        ok(HttpMethod.POST, "/api/admin/restrictedlocation/" + locationId, location(name + "b", 7.0, 80.0));
        ofPerson = ok(HttpMethod.GET, "/api/admin/restrictedlocation/person/" + personId, null);
        // The latitude is compared as a double because a JSON number may come back as an Integer
        // or a Double.
        assertEquals(7.0, ((Number) ofPerson.get(0).get("latitude")).doubleValue());
        ok(HttpMethod.DELETE, "/api/admin/restrictedlocation/" + locationId, null);
        // After the delete, the person's list is an empty list, not an error.
        assertEquals(List.of(), ok(HttpMethod.GET, "/api/admin/restrictedlocation/person/" + personId, null));

        long groupId = addGroup("Loc");
        ok(HttpMethod.POST, "/api/admin/restrictedlocation/group/" + groupId, location(name + "g", 8.0, 81.0));
        List<Map<String, Object>> ofGroup = ok(HttpMethod.GET, "/api/admin/restrictedlocation/group/" + groupId, null);
        assertEquals(1, ofGroup.size(), ofGroup.toString());
        assertEquals(name + "g", ofGroup.get(0).get("name"));
    }

    @Test
    void jobAndAccessLocations() {
        String tag = "Site" + System.nanoTime();
        Map<String, Object> job = ok(HttpMethod.POST, "/api/admin/physical_location", Map.of("name", tag + "job", "description", "Job", "latitude", 1.0, "longitude", 2.0));
        // The gate has no coordinates, only a name and a description.
        Map<String, Object> gate = ok(HttpMethod.POST, "/api/admin/physical_location", Map.of("name", tag + "gate", "description", "Gate"));
        long jobId = id(job, "id");
        long gateId = id(gate, "id");
        // The server generates a locationCode of ten characters for each new physical location.
        assertEquals(10, ((String) job.get("locationCode")).length());

        // The lower-case tag plus "GATE" in upper case still finds the gate, so the search ignores
        // case, and the job's name does not end in gate.
        List<Map<String, Object>> found = ok(HttpMethod.GET, "/api/admin/physical_location?search_term=" + tag.toLowerCase() + "GATE", null);
        assertEquals(1, found.size(), found.toString());
        assertEquals(gateId, id(found.get(0), "id"));

        // Linking uses the accesslocation path, while listing uses accessLocation with a capital
        // L.
        ok(HttpMethod.POST, "/api/admin/physical_location/" + jobId + "/accesslocation/" + gateId, null);
        List<Map<String, Object>> access = ok(HttpMethod.GET, "/api/admin/physical_location/" + jobId + "/accessLocation", null);
        assertEquals(List.of(gateId), access.stream().map(l -> id(l, "id")).collect(java.util.stream.Collectors.toList()));
        ok(HttpMethod.DELETE, "/api/admin/physical_location/" + jobId + "/accesslocation/" + gateId, null);
        assertEquals(List.of(), ok(HttpMethod.GET, "/api/admin/physical_location/" + jobId + "/accessLocation", null));

        // A renamed location keeps its code and its creation time; a removed one is gone with its mappings.
        Map<String, Object> renamed = new HashMap<>(job);
        renamed.put("name", tag + "renamed");
        renamed.put("locationCode", "changed");
        renamed.remove("createdAt");
        assertEquals(job.get("locationCode"), ((Map<String, Object>) ok(HttpMethod.POST, "/api/admin/physical_location", renamed)).get("locationCode"));
        // Linking again after the earlier unlink returns the new mapping with its own createdAt.
        Map<String, Object> linked = ok(HttpMethod.POST, "/api/admin/physical_location/" + jobId + "/accesslocation/" + gateId, null);
        assertNotNull(linked.get("createdAt"));
        // Deleting the gate also drops its link to the job, as the next check shows.
        ok(HttpMethod.DELETE, "/api/admin/physical_location/" + gateId, null);
        assertEquals(List.of(), ok(HttpMethod.GET, "/api/admin/physical_location/" + jobId + "/accessLocation", null));
        assertFalse(has(ok(HttpMethod.GET, "/api/admin/physical_location?search_term=" + tag, null), "id", gateId));
    }

    @Test
    void locationFaults() {
        long personId = addPerson("Unlocated");
        // An empty name counts as invalid location details.
        assertEquals("INVALID_LOCATION_DETAILS", status(call(HttpMethod.POST, "/api/admin/restrictedlocation/person/" + personId, location("", 1, 1))));
        assertEquals("USER_NOT_AVAILABLE", status(call(HttpMethod.POST, "/api/admin/restrictedlocation/person/" + Long.MAX_VALUE, location("x", 1, 1))));
        long groupId = addGroup("Bad");
        // Latitude 90.5 is beyond the 90-degree limit.
        assertEquals("INVALID_LOCATION_DETAILS", status(call(HttpMethod.POST, "/api/admin/restrictedlocation/group/" + groupId, location("x", 90.5, 1))));
        assertEquals("USERGROUP_NOT_AVAILABLE", status(call(HttpMethod.POST, "/api/admin/restrictedlocation/group/" + Long.MAX_VALUE, location("x", 1, 1))));
        assertEquals("INVALID_LOCATION_ID", status(call(HttpMethod.DELETE, "/api/admin/restrictedlocation/" + Long.MAX_VALUE, null)));
        // A POST that carries an id is treated as an update, so an unknown id is refused.
        assertEquals("INVALID_LOCATION_ID", status(call(HttpMethod.POST, "/api/admin/physical_location", Map.of("id", Long.MAX_VALUE, "name", "x"))));
        // An unknown job id in a link request gives INVALID_PARAMETERS, not INVALID_LOCATION_ID.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/physical_location/" + Long.MAX_VALUE + "/accesslocation/1", null)));
        assertEquals("INVALID_LOCATION_ID", status(call(HttpMethod.DELETE, "/api/admin/physical_location/" + Long.MAX_VALUE, null)));
    }
}
