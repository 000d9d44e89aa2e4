/*
 * Exercises customer settings and template data through the admin API as the seeded administrator,
 * using the AdminApiTest helpers ok, call, status and id for JSON calls. A setting is read back by
 * scanning the full settings list for one key. Template data is posted as a multipart form of a
 * JSON part plus a file part, then listed, downloaded and deleted. The fault test checks that bad
 * settings and bad template data are refused with status codes. Each test that changes a setting
 * resets it before it ends.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Customer settings (admin and admin_audit), template data with attachments kept in the database
 * (DBFileDataServiceBean), config files, locales and custom data configuration through /api/admin.
 */
class SettingsTest extends AdminApiTest {

    /**
     * Reads a setting as the administrator sees it.
     */
    private String setting(String key) {
        return setting("/api/admin", key);
    }

    /**
     * Fetches the whole settings list under base and returns the settingsValue of the first entry
     * whose settingsKey equals key, or null when no entry has that key. The base parameter lets
     * the same lookup run against /api/admin_audit.
     */
    private String setting(String base, String key) {
        List<Map<String, Object>> settings = ok(HttpMethod.GET, base + "/settings/", null);
        return settings.stream().filter(s -> key.equals(s.get("settingsKey"))).map(s -> (String) s.get("settingsValue"))
                .findFirst().orElse(null);
    }

    /** Posts template data with one attachment file as the administrator's page does. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> postTemplateData(Map<String, Object> templateData, String fileName, byte[] file) {
        // The multipart body has two parts: templatedata holds the map and attach holds the file
        // bytes.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        HttpHeaders json = new HttpHeaders();
        json.setContentType(MediaType.APPLICATION_JSON);
        // Wrapping the map in an HttpEntity with a JSON content type makes Spring write this part
        // as JSON.
        form.add("templatedata", new HttpEntity<>(templateData, json));
        // ByteArrayResource has no file name by default. Overriding getFilename makes Spring send
        // the part as a file under this name, which matches the attachment entry's fileName.
        form.add("attach", new ByteArrayResource(file) {
            @Override
            public String getFilename() {
                return fileName;
            }
        });
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token("admin", "admin"));
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The body is returned whatever the HTTP status, so callers can read the status code even
        // for refused requests.
        return rest.exchange("/api/admin/template/data", HttpMethod.POST, new HttpEntity<>(form, headers), Map.class).getBody();
    }

    @Test
    void customerSettingIsKeptAndReset() {
        // The value is posted as a raw body. Both the admin and admin_audit views must then show
        // it, and the reset must bring back the default yyyy-MM-dd.
        ok(HttpMethod.POST, "/api/admin/settings/DATE_FORMAT", "dd/MM/yyyy");
        assertEquals("dd/MM/yyyy", setting("DATE_FORMAT"));
        assertEquals("dd/MM/yyyy", setting("/api/admin_audit", "DATE_FORMAT"));
        ok(HttpMethod.POST, "/api/admin/settings/reset/DATE_FORMAT", null);
        assertEquals("yyyy-MM-dd", setting("DATE_FORMAT"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void templateDataWithAttachmentIsStoredInTheDatabase() {
        // The remainder keeps objectId below one billion while it varies per run. For example, a
        // nanoTime of 12,345,678,901,234 gives 678,901,234. The listing for this id must then hold
        // only this entry.
        long objectId = System.nanoTime() % 1_000_000_000L;
        // The file content includes objectId, so the download can be compared byte for byte with
        // this run's upload.
        byte[] file = ("note " + objectId).getBytes(StandardCharsets.UTF_8);
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("attachmentName", "scan");
        attachment.put("fileName", "scan.txt");
        attachment.put("mimeType", "text/plain");
        Map<String, Object> templateData = new HashMap<>();
        templateData.put("template", "visit_note");
        templateData.put("objectType", "ROSTER_ITEM");
        templateData.put("objectId", objectId);
        templateData.put("name", "Note");
        templateData.put("dataJson", Map.of("text", "checked"));
        // One attachment entry describes the single attach part posted with it.
        templateData.put("templateDataAttachmentList", List.of(attachment));
        assertEquals("SUCCESS", status(postTemplateData(templateData, "scan.txt", file)));

        List<Map<String, Object>> data = ok(HttpMethod.GET, "/api/admin/template/data?object_type=ROSTER_ITEM&object_id=" + objectId, null);
        assertEquals(1, data.size(), data.toString());
        assertEquals("checked", ((Map<String, Object>) data.get(0).get("dataJson")).get("text"));
        // The stored record's id links the attachment listing and the delete below.
        long dataId = id(data.get(0), "templateDataId");
        List<Map<String, Object>> attachments = ok(HttpMethod.GET, "/api/admin/template/data/attachment?template_data_id=" + dataId, null);
        assertEquals(1, attachments.size(), attachments.toString());
        ResponseEntity<byte[]> content = get("/api/admin/template/data/attachment/" + id(attachments.get(0), "id") + "/data",
                token("admin", "admin"), byte[].class);
        // The downloaded bytes and the text/plain content type must match the upload.
        assertArrayEquals(file, content.getBody());
        assertEquals("text/plain", content.getHeaders().getContentType().toString());

        // After the template data is deleted, the object listing is empty and its attachment's
        // data answers 204 No Content.
        ok(HttpMethod.DELETE, "/api/admin/templatedata/" + dataId, null);
        assertEquals(List.of(), ok(HttpMethod.GET, "/api/admin/template/data?object_type=ROSTER_ITEM&object_id=" + objectId, null));
        assertEquals(HttpStatus.NO_CONTENT, get("/api/admin/template/data/attachment/" + id(attachments.get(0), "id") + "/data",
                token("admin", "admin"), byte[].class).getStatusCode());
    }

    @Test
    void configFilesAndLocales() {
        List<Map<String, Object>> scenarios = ok(HttpMethod.GET, "/api/admin/config/defaultScenarios", null);
        // Exactly one default scenario is expected, with both a name and a configuration. An
        // unknown config name yields an empty list rather than an error.
        assertEquals(1, scenarios.size(), scenarios.toString());
        assertTrue(scenarios.get(0).get("name") != null && scenarios.get(0).get("configuration") != null, scenarios.toString());
        assertEquals(List.of(), ok(HttpMethod.GET, "/api/admin/config/noSuchConfig", null));
        // On premises without an extension jar there is neither a stored custom config nor a locale.
        assertNull(ok(HttpMethod.GET, "/api/admin/customconfig/PERSON_CUSTOM_DATA/", null));
        // A missing locale file is answered with 204 No Content.
        assertEquals(HttpStatus.NO_CONTENT, get("/api/admin/locale/en/common.json/", token("admin", "admin"), byte[].class).getStatusCode());
    }

    @Test
    void settingAndTemplateDataFaults() {
        // An unknown key is refused; the other settings stay as they were.
        assertEquals("SYSTEM_ERROR", status(call(HttpMethod.POST, "/api/admin/settings/NO_SUCH_KEY", "x")));
        // TIME_FORMAT is changed so that reset/all below can be seen restoring its default of
        // HH:mm:ss.
        ok(HttpMethod.POST, "/api/admin/settings/TIME_FORMAT", "hh:mm a");
        // A notification configuration that cannot be read is refused and the stored one stays.
        ok(HttpMethod.POST, "/api/admin/settings/NOTIFICATION_CONFIG", "{\"emailConfig\":{\"host\":\"mail.example.org\"}}");
        // A truncated JSON value is refused, and the lookup after it shows the earlier value still
        // stored.
        assertEquals("SYSTEM_ERROR", status(call(HttpMethod.POST, "/api/admin/settings/NOTIFICATION_CONFIG", "{\"emailConfig\":")));
        assertTrue(setting("NOTIFICATION_CONFIG").contains("mail.example.org"));
        ok(HttpMethod.POST, "/api/admin/settings/reset/all", null);
        assertEquals("HH:mm:ss", setting("TIME_FORMAT"));

        // Template data without its object, or for another's id, is refused.
        Map<String, Object> templateData = new HashMap<>();
        templateData.put("template", "visit_note");
        templateData.put("objectType", "ROSTER_ITEM");
        // A post without objectId is refused.
        assertEquals("INVALID_PARAMETERS", status(postTemplateData(templateData, "a.txt", new byte[] {1})));
        templateData.put("objectId", 1);
        // A post with an object but a templateDataId that no record has is refused too. The delete
        // and the attachment listing for that id are refused as well.
        templateData.put("templateDataId", Long.MAX_VALUE);
        assertEquals("INVALID_PARAMETERS", status(postTemplateData(templateData, "a.txt", new byte[] {1})));
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.DELETE, "/api/admin/templatedata/" + Long.MAX_VALUE, null)));
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.GET, "/api/admin/template/data/attachment?template_data_id=" + Long.MAX_VALUE, null)));
    }
}
