/*
 * Exercises the import and export endpoints for persons and related data with a real multipart
 * client. The local upload helpers post a form with the default administrator's bearer token, or a
 * given one, and return the decoded answer. export sends the zip password as a plain-text body and
 * keeps the answer as bytes, so the archive can be re-imported unchanged. The tests round-trip
 * data: a CSV export is imported back, a protected zip goes into a group, and another customer
 * imports this customer's leave. Codes end with System.nanoTime() so runs do not collide.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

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
 * Import and export of persons through files (no FTP server library is on the class path,
 * so the FTP twins are not run) and the customer jobs of the administrator.
 */
class ImportExportTest extends AdminApiTest {

    /**
     * ByteArrayResource reports no file name by default; overriding getFilename makes the server
     * receive the part as an uploaded file with that name.
     */
    private static HttpEntity<ByteArrayResource> file(byte[] data, String name) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentDispositionFormData("uploadfile", name);
        return new HttpEntity<>(new ByteArrayResource(data) {
            @Override
            public String getFilename() {
                return name;
            }
        }, headers);
    }

    /**
     * Uploads as the default administrator.
     */
    private Map<String, Object> upload(String path, MultiValueMap<String, Object> form) {
        return upload(path, form, token("admin", "admin"));
    }

    /**
     * Returns the decoded answer whatever its status, so callers assert on statusCode; the token
     * parameter lets another customer's administrator upload.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> upload(String path, MultiValueMap<String, Object> form, String token) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.exchange(path, HttpMethod.POST, new HttpEntity<>(form, headers), Map.class).getBody();
    }

    /**
     * The query picks datatypes and persons, the password goes in the body as text/plain, and the
     * answer is read as bytes so the zip stays intact.
     */
    private ResponseEntity<byte[]> export(String query, String password) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token("admin", "admin"));
        headers.setContentType(MediaType.TEXT_PLAIN);
        return rest.exchange("/api/admin/export_selected/file?" + query, HttpMethod.POST, new HttpEntity<>(password, headers), byte[].class);
    }

    /**
     * Returns the codes of the groups the person belongs to, used to see whether an import added a
     * membership.
     */
    @SuppressWarnings("unchecked")
    private List<String> groupCodes(long personId) {
        List<Map<String, Object>> groups = ok(HttpMethod.GET, "/api/admin/user/groups/" + personId + "/", null);
        return groups.stream().map(g -> (String) g.get("groupCode")).collect(java.util.stream.Collectors.toList());
    }

    /**
     * A one-row CSV of names, employee code and email is imported and then appears in the
     * user-list export with the same four fields.
     */
    @Test
    @SuppressWarnings("unchecked")
    void userListCsvImportAndExport() {
        String code = "csv" + System.nanoTime();
        String csv = "First Name,Last Name,Employee Code,Email\nAda,Lovelace," + code + "," + code + "@example.com\n";
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("uploadfile", file(csv.getBytes(StandardCharsets.UTF_8), "users.csv"));
        Map<String, Object> imported = upload("/api/admin/import/userlist/", form);
        assertEquals("SUCCESS", imported.get("statusCode"), String.valueOf(imported));
        // The test expects returnValue to be an empty list after a clean import.
        assertTrue(((List<?>) imported.get("returnValue")).isEmpty());

        String exported = get("/api/admin/export/userlist/", token("admin", "admin"), String.class).getBody();
        // The export may begin with a U+FEFF byte-order mark, which is removed before the header
        // check.
        assertTrue(exported.replace("\uFEFF", "").startsWith("First Name"), exported);
        assertTrue(exported.contains("Ada,Lovelace," + code + "," + code + "@example.com"), exported);
    }

    @Test
    void userListCsvExportImportsBack() {
        addPerson("back");
        byte[] exported = get("/api/admin/export/userlist/", token("admin", "admin"), byte[].class).getBody();
        // Splitting on \r?\n accepts both CRLF and LF line ends.
        String[] lines = new String(exported, StandardCharsets.UTF_8).split("\r?\n");
        // Picks the exported row of the person added above; if no row matches, an AssertionError
        // fails the test.
        String row = java.util.Arrays.stream(lines).filter(l -> l.contains(",back,")).findFirst().orElseThrow(AssertionError::new);
        // The export's own header line, byte-order mark included, and one of its rows with a new code.
        String csv = lines[0] + "\n" + row.replaceAll("back\\d+", "back" + System.nanoTime()) + "\n";
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("uploadfile", file(csv.getBytes(StandardCharsets.UTF_8), "users.csv"));
        Map<String, Object> imported = upload("/api/admin/import/userlist/", form);
        // An empty returnValue shows that the import accepts the export's own format, header and
        // byte-order mark included.
        assertTrue(((List<?>) imported.get("returnValue")).isEmpty(), String.valueOf(imported));
    }

    @Test
    void selectedPersonsExportToAProtectedZipAndImportIntoAGroup() {
        long personId = addPerson("zip");
        ResponseEntity<byte[]> zip = export("datatypes=PERSON&person_id=" + personId, "secret-7");
        assertEquals(HttpStatus.OK, zip.getStatusCode());
        // A zip archive starts with the letter P, so this shows the answer is the archive and not
        // an error text.
        assertEquals('P', (char) zip.getBody()[0]);

        String groupCode = "imp" + System.nanoTime();
        Map<String, Object> group = new HashMap<>();
        group.put("groupCode", groupCode);
        group.put("description", "Imported persons");
        long groupId = id(ok(HttpMethod.POST, "/api/admin/usergroup", group), "groupId");

        MultiValueMap<String, Object> wrong = new LinkedMultiValueMap<>();
        wrong.add("datatypes", "PERSON");
        wrong.add("password", "wrong");
        wrong.add("group_id", String.valueOf(groupId));
        wrong.add("uploadfile", file(zip.getBody(), "persons.zip"));
        // A wrong password answers INCORRECT_PASSWORD and leaves the person out of the group.
        assertEquals("INCORRECT_PASSWORD", status(upload("/api/admin/import_selected/file", wrong)));
        assertTrue(!groupCodes(personId).contains(groupCode));

        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("datatypes", "PERSON");
        form.add("password", "secret-7");
        form.add("group_id", String.valueOf(groupId));
        form.add("uploadfile", file(zip.getBody(), "persons.zip"));
        // With the right password, the imported person joins the group named by group_id.
        assertEquals("SUCCESS", status(upload("/api/admin/import_selected/file", form)));
        assertTrue(groupCodes(personId).contains(groupCode));

        // An unknown person exports nothing; membership with a group is refused.
        assertEquals(HttpStatus.NO_CONTENT, export("datatypes=PERSON&person_id=" + Long.MAX_VALUE, "x").getStatusCode());
        // set replaces only the datatypes value, so the rest of the form, group_id included, is
        // the one that just succeeded.
        form.set("datatypes", "MEMBERSHIP");
        assertEquals("INVALID_PARAMETERS", status(upload("/api/admin/import_selected/file", form)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void rosterAndVisitRosterExportHoldsBothFiles() throws Exception {
        // Repeating datatypes asks for both kinds of data in one archive.
        ResponseEntity<byte[]> zip = export("datatypes=ROSTER&datatypes=VISIT_ROSTER", "secret-7");
        Path file = Files.createTempFile("rosters", ".zip");
        // zip4j reads from a file, so the body is first written to a temporary one.
        Files.write(file, zip.getBody());
        List<FileHeader> headers = new ZipFile(file.toFile()).getFileHeaders();
        List<String> names = headers.stream().map(FileHeader::getFileName).collect(java.util.stream.Collectors.toList());
        // Only the entry names are checked, not their contents.
        assertTrue(names.containsAll(List.of("RosterData.csv", "VisitRosterData.csv")), String.valueOf(names));
    }

    /**
     * A leave stored for this customer must survive an import by another customer's administrator
     * of an export that carries its ids.
     */
    @Test
    @SuppressWarnings("unchecked")
    void leaveImportOfAnotherCustomerLeavesThisCustomersLeave() {
        long personId = addPerson("lam");
        Map<String, Object> type = new HashMap<>();
        type.put("leaveType", "Trip" + System.nanoTime());
        type.put("description", "Trip leave");
        type.put("entitlement", 5);
        long typeId = id(ok(HttpMethod.POST, "/api/customer/leave_type", type), "customerLeaveTypeId");
        String lam = "/api/admin/leave_and_mission/leave/";
        long leaveId = id(ok(HttpMethod.POST, lam + "add?person_id=" + personId + "&leave_type_id=" + typeId + "&start_date=2031-06-02&end_date=2031-06-03"
                + "&requested_start_date=2031-06-02&requested_end_date=2031-06-03&request_reason=trip&approve_reason=ok", null), "leaveId");

        // The export, system ids included, imported with its person by another customer's administrator.
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("datatypes", "PERSON");
        form.add("datatypes", "LEAVE");
        form.add("password", "secret-7");
        // The export is made inline with the same password the form passes to the import.
        form.add("uploadfile", file(export("datatypes=PERSON&datatypes=LEAVE&person_id=" + personId, "secret-7").getBody(), "leaves.zip"));
        // The import must succeed as the other customer's administrator, so what is checked
        // afterwards is its effect on this customer's data.
        assertEquals("SUCCESS", status(upload("/api/admin/import_selected/file", form, otherCustomerAdmin())));
        List<Map<String, Object>> leaves = ok(HttpMethod.GET, lam + "2031-06-01/2031-06-30?person_id=" + personId, null);
        assertEquals(1, leaves.size());
        // Exactly one leave with the original id means the import neither replaced this leave nor
        // added another to this person.
        assertEquals(leaveId, id(leaves.get(0).get("leaveAndMission"), "leaveId"));
    }

    /**
     * A CSV with one valid row and one malformed row answers SYSTEM_ERROR, and the valid row is
     * not kept either.
     */
    @Test
    void personCsvWithAMalformedRowImportsNothing() {
        String code = "bad" + System.nanoTime();
        // The second row's closing quote is followed by more text, which the CSV parser refuses.
        String csv = "firstName,lastName,employeeCode,email\nAda,Lovelace," + code + "," + code + "@example.com\n"
                + "Bob,\"Smi\"th,x" + code + ",x" + code + "@example.com\n";
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("datatypes", "PERSON");
        form.add("uploadfile", file(csv.getBytes(StandardCharsets.UTF_8), "persons.csv"));
        assertEquals("SYSTEM_ERROR", status(upload("/api/admin/import_selected/file", form)));
        // No person carries the code of the valid first row, so nothing from the file was stored.
        assertTrue(PersonsApiTest.data(ok(HttpMethod.GET, "/api/admin/user/0/0", null)).stream().noneMatch(p -> code.equals(p.get("employeeCode"))));
    }

    /**
     * Files whose names do not fit the expected pattern are skipped, and the import still answers
     * SUCCESS.
     */
    @Test
    void biometricImportSkipsBadlyNamedFiles() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // No employee code and type parts, and a type that is no BiometricType.
            for (String name : List.of("Biometric/Image/nobody.jpg", "Biometric/Template/E1_palm_1.dat")) {
                zip.putNextEntry(new ZipEntry(name));
                // One byte of content is enough, since only the entry names matter here.
                zip.write(1);
                zip.closeEntry();
            }
        }
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("datatypes", "BIOMETRICS");
        form.add("uploadfile", file(bytes.toByteArray(), "biometrics.zip"));
        assertEquals("SUCCESS", status(upload("/api/admin/import_selected/file", form)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void customerJobsAreListedReadAndCancelled() {
        // The one administrator job type: an event-log export to QuickBooks. Without a QuickBooks
        // sign-in the job stops at once and stays pending, so a second start answers IN_PROGRESS
        // and the pending job is the one to read.
        Map<String, Object> started = call(HttpMethod.POST, "/api/admin/quickbook/eventlogs/export", null);
        // The job list is read whether or not the start succeeded, because in the second case it
        // is what names the job.
        Map<String, Object> page = ok(HttpMethod.GET, "/api/admin/job/1/50?job_type=QUICKBOOK_EVENTLOG_SYNC", null);
        List<Map<String, Object>> jobs = (List<Map<String, Object>>) page.get("data");
        // A successful start answers with the new job id; otherwise the id is taken from the
        // pending job, whose status reads IN_PROGRESS.
        String jobId = "SUCCESS".equals(status(started)) ? (String) started.get("returnValue")
                : (String) jobs.stream().filter(j -> "IN_PROGRESS".equals(j.get("status"))).findFirst().orElseThrow(AssertionError::new).get("jobId");
        assertTrue(jobs.stream().anyMatch(j -> jobId.equals(j.get("jobId"))), String.valueOf(started));
        Map<String, Object> job = ok(HttpMethod.GET, "/api/admin/job/" + jobId, null);
        assertEquals("QUICKBOOK_EVENTLOG_SYNC", job.get("customerJobType"));
        // Cancel answers true, and the job read afterwards reports cancelled as true.
        assertEquals(Boolean.TRUE, ok(HttpMethod.POST, "/api/admin/job/" + jobId + "/cancel", null));
        assertEquals(Boolean.TRUE, ((Map<String, Object>) ok(HttpMethod.GET, "/api/admin/job/" + jobId, null)).get("cancelled"));

        // An unknown job id is refused for both read and cancel, and so is a job type other than
        // the administrator's.
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.GET, "/api/admin/job/nojob", null)));
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.POST, "/api/admin/job/nojob/cancel", null)));
        assertEquals("INVALID_PARAMETERS", status(call(HttpMethod.GET, "/api/admin/job/1/10?job_type=BACKUP", null)));
    }
}
