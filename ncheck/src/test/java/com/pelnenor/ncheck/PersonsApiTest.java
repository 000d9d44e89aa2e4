/*
 * Builds the request bodies and reads the response shapes that the person, group and
 * customer-account tests share, on top of the calls inherited from AdminApiTest. personBody makes
 * a nested body whose inner person map, reached through person, can be edited in place before each
 * post. data and ids read the rows of a page of results in the order the server returned them.
 * jpeg makes real image bytes, upload posts them as a multipart file with the admin's bearer
 * token, and bytes reads stored files back as raw bytes.
 */
package com.pelnenor.ncheck;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Requests shared by the person, group and customer-account tests: person bodies, pages of
 * results, images and multipart uploads with the administrator's token.
 */
abstract class PersonsApiTest extends AdminApiTest {

    static Map<String, Object> personBody(String code, String username) {
        Map<String, Object> person = new HashMap<>();
        person.put("firstName", "Ann");
        person.put("lastName", "Person" + code);
        person.put("employeeCode", code);
        person.put("email", code + "@example.com");
        person.put("personType", "EMPLOYEE");
        Map<String, Object> body = new HashMap<>();
        body.put("person", person);
        body.put("username", username);
        return body;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> person(Map<String, Object> body) {
        // Returns the inner map itself, not a copy, so person(body).put(...) changes what the next
        // post of body sends. The cast is unchecked, and a body of another shape fails with
        // ClassCastException only where the result is used.
        return (Map<String, Object>) body.get("person");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> data(Object page) {
        // The page must be a map whose "data" entry is a list of row maps. A page without "data"
        // yields null here, and ids then fails on the stream.
        return (List<Map<String, Object>>) ((Map<String, Object>) page).get("data");
    }

    static List<Long> ids(Object page, String key) {
        // Keeps the rows in page order, so tests can compare the result with an ordered
        // List.of(...) to check sorting and paging.
        return data(page).stream().map(row -> id(row, key)).collect(Collectors.toList());
    }

    static byte[] jpeg(int shade) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 32; x++) {
            for (int y = 0; y < 32; y++) {
                // Red grows with x and green with y, and blue is the fixed shade. x = 31 gives
                // 248, which stays under 256, so the channels never spill into each other.
                image.setRGB(x, y, (x * 8) << 16 | (y * 8) << 8 | shade);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Returns the encoded file bytes. Tests compare these bytes with what the server hands
        // back, not with decoded pixels, so lossy JPEG compression does not matter.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Posts one file as multipart/form-data with the admin's token. */
    @SuppressWarnings("unchecked")
    Map<String, Object> upload(HttpMethod method, String path, String field, byte[] data, Map<String, String> fields) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // The anonymous subclass supplies a filename because Spring's form writer sends a part as
        // a file part only when its resource has a filename, and a plain ByteArrayResource has
        // none.
        form.add(field, new ByteArrayResource(data) {
            @Override
            public String getFilename() {
                return "file.jpg";
            }
        });
        // Extra form fields follow the file as ordinary parts; pass Map.of() when there are none.
        fields.forEach(form::add);
        HttpHeaders headers = new HttpHeaders();
        // The bearer value comes from token with the admin's credentials on every upload.
        headers.setBearerAuth(token("admin", "admin"));
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        return rest.exchange(path, method, new HttpEntity<>(form, headers), Map.class).getBody();
    }

    Map<String, Object> okMap(HttpMethod method, String path, Object body) {
        return ok(method, path, body);
    }

    byte[] bytes(String path) {
        // The body can come back null when the server sends nothing, and the custom-file test
        // relies on that after a delete.
        return get(path, token("admin", "admin"), byte[].class).getBody();
    }
}
