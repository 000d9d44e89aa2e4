/*
 * Checks server-rendered output: the login and 404 pages fetched through Browser, the test mail
 * rendered straight from the FreeMarker configuration, and the mails sent for a new user and for a
 * password reset. For the mails, NOTIFICATION_CONFIG points at serve, a minimal SMTP listener on a
 * loopback port that queues each message's DATA. sendNotifications is then called directly, and
 * the mails are parsed with JavaMail, with text walking the multipart bodies. serve is static and
 * package-visible, and MessagingTest uses it too.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.bo.ResetOAuth2User;
import com.pelnenor.ncheck.bo.SystemSetting.SystemSettingKey;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.service.TemplateDataService;

import freemarker.template.Configuration;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The FreeMarker pages and mails, and the notification mails built by the GraalJS scripts.
 */
class PagesTest extends MariaDbServerTest {

    @Autowired
    private Configuration freemarkerConfiguration;

    @Autowired
    private TemplateDataService templateDataService;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private OAuth2UserService oAuth2UserService;

    @Test
    void loginAndErrorPagesRenderWithTheirModel() {
        Browser browser = new Browser(rest);
        ResponseEntity<String> login = browser.get("/login");
        assertEquals(HttpStatus.OK, login.getStatusCode());
        String page = login.getBody();
        assertTrue(page.contains("<form method=\"post\" action=\"/login\">"), page);
        assertTrue(page.contains("name=\"username\"") && page.contains("name=\"password\""), page);
        // The form must carry the hidden _csrf field; the reset test scrapes its value the same
        // way from /forgot-password.
        assertTrue(page.contains("<input type=\"hidden\" name=\"_csrf\""), page);
        assertTrue(page.contains("<title>Sign in - NCheck</title>"), page);

        // The error page (signed in: a stranger is sent to the login page first) names the missing path.
        Browser admin = new Browser(rest);
        // Signed in first, because a visitor without a session is sent to the login page instead
        // of the 404.
        admin.signIn("admin", "admin", false);
        String path = "/no-such-page-" + System.nanoTime();
        ResponseEntity<String> missing = admin.get(path);
        assertEquals(HttpStatus.NOT_FOUND, missing.getStatusCode());
        assertTrue(missing.getBody().contains("<h1>404 Not Found</h1>"), missing.getBody());
        // The missing path is echoed inside the info paragraph; the nanoTime suffix keeps it from
        // matching any real route.
        assertTrue(missing.getBody().contains("<p class=\"info\">" + path + "</p>"), missing.getBody());
    }

    @Test
    void testMailCarriesTheServerAndProduct() throws Exception {
        Map<String, Object> model = new HashMap<>();
        // Supplies the reseller and system-admin fields the template reads; server is then added
        // by hand with a unique value to look for.
        templateDataService.setResellerDataToEmailWithSysAdmin(model);
        String server = "node-" + System.nanoTime();
        model.put("server", server);
        String mail = FreeMarkerTemplateUtils.processTemplateIntoString(freemarkerConfiguration.getTemplate("test_email.ftl"), model);
        assertTrue(mail.contains("This is a test mail from NCheck."), mail);
        assertTrue(mail.contains("Sent by server <strong>" + server + "</strong> on "), mail);
        assertTrue(mail.contains("Support: <a href=\"mailto:"), mail);
    }

    /** The password reset mail: POST /reset queues it, the script fills it, the sender delivers it. */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void passwordResetMailIsFilledAndSent() throws Exception {
        String code = "reset" + System.nanoTime();
        String email = code + "@example.com";
        Browser admin = new Browser(rest);
        admin.signIn("admin", "admin", false);
        Map<String, Object> person = new HashMap<>();
        person.put("firstName", "Reset");
        person.put("lastName", "User");
        person.put("employeeCode", code);
        person.put("email", email);
        person.put("personType", "EMPLOYEE");
        Map<String, Object> body = new HashMap<>();
        body.put("person", person);
        body.put("username", email);
        // The user is created through the web API with the e-mail as username, so the reset lookup
        // below can find it by that address.
        assertEquals("SUCCESS", admin.postJson("/web/admin/user", body, Map.class).getBody().get("statusCode"));

        // Saves the current setting so the finally block can restore it even when an assertion
        // fails.
        String before = systemSettingService.getSetting(SystemSettingKey.NOTIFICATION_CONFIG);
        try (ServerSocket smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            BlockingQueue<String> mails = new LinkedBlockingQueue<>();
            Thread thread = new Thread(() -> serve(smtp, mails));
            thread.setDaemon(true);
            thread.start();
            // Sets only an emailConfig, pointing at the listener's ephemeral port.
            systemSettingService.setSetting(SystemSettingKey.NOTIFICATION_CONFIG,
                    "{\"emailConfig\":{\"host\":\"127.0.0.1\",\"port\":" + smtp.getLocalPort() + ",\"sender\":\"ncheck@example.com\"}}");

            Browser visitor = new Browser(rest);
            String page = visitor.get("/forgot-password").getBody();
            // The token is scraped from this visitor's forgot-password page and sent back with the
            // same visitor's cookies, so the POST passes the CSRF check as one session.
            Matcher csrf = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(page);
            assertTrue(csrf.find(), page);
            MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            form.add("email", email);
            form.add("_csrf", csrf.group(1));
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            visitor.cookies.forEach((name, value) -> headers.add(HttpHeaders.COOKIE, name + "=" + value));
            ResponseEntity<String> answer = rest.exchange("/reset", HttpMethod.POST, new HttpEntity<>(form, headers), String.class);
            assertEquals(HttpStatus.OK, answer.getStatusCode());
            assertTrue(answer.getBody().contains("We have sent a link to reset your password to <strong>" + email + "</strong>"), answer.getBody());
            // The reset row holds the verification code that must appear in the mailed link.
            ResetOAuth2User resetUser = oAuth2UserService.findResetUserByEmail(email, null);
            assertNotNull(resetUser);

            notificationService.sendNotifications();
            // The new user's account mail (NEW_EMPLOYEE) goes out too; both scripts fill their placeholders.
            Map<String, MimeMessage> received = new HashMap<>();
            // The first poll waits 20 seconds. After that, each poll waits 5 seconds while fewer
            // than two matching mails are kept, and the update yields null once two are kept,
            // which ends the loop. Mails that do not mention the address are ignored, and mails
            // with the same subject replace each other in the map.
            for (String mail = mails.poll(20, TimeUnit.SECONDS); mail != null;
                 mail = received.size() < 2 ? mails.poll(5, TimeUnit.SECONDS) : null) {
                if (mail.contains(email)) {
                    // The DATA text is parsed as a MIME message, so the subject can be read and
                    // the body decoded.
                    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()),
                            new ByteArrayInputStream(mail.getBytes(StandardCharsets.UTF_8)));
                    received.put(message.getSubject(), message);
                }
            }
            assertNotNull(received.get("NCheck: Your account"), received.keySet().toString());
            String account = text(received.get("NCheck: Your account"));
            assertTrue(account.contains("Hello Reset User,") && account.contains("<strong>" + email + "</strong>"), account);
            assertNotNull(received.get("NCheck: Reset your password"), received.keySet().toString());
            String text = text(received.get("NCheck: Reset your password"));
            assertTrue(text.contains("the account <strong>" + email + "</strong>"), text);
            assertTrue(text.contains("/verify_reset?verificationCode=" + resetUser.getVerificationCode() + "\""), text);
            assertTrue(text.contains("NCheck &middot; Example Company"), text);
            // No leftover "{{" means the reset script replaced every placeholder.
            assertTrue(!text.contains("{{"), text);
        } finally {
            systemSettingService.setSetting(SystemSettingKey.NOTIFICATION_CONFIG, before);
        }
    }

    /**
     * Joins the text of all nested body parts depth-first; a part whose content is neither a
     * String nor a Multipart adds nothing.
     */
    private static String text(Part part) throws Exception {
        Object content = part.getContent();
        if (content instanceof Multipart) {
            StringBuilder text = new StringBuilder();
            Multipart multipart = (Multipart) content;
            for (int i = 0; i < multipart.getCount(); i++) {
                text.append(text(multipart.getBodyPart(i)));
            }
            return text.toString();
        }
        return content instanceof String ? (String) content : "";
    }

    /** A loopback SMTP stand-in: accepts every mail and hands its DATA on. */
    static void serve(ServerSocket server, BlockingQueue<String> mails) {
        // Serves one connection at a time and loops until the server socket is closed, after which
        // accept throws and isClosed ends the loop.
        while (!server.isClosed()) {
            try (Socket socket = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
                // Sends the 220 greeting first, because SMTP clients wait for it before sending
                // commands.
                out.print("220 localhost\r\n");
                out.flush();
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    // Commands are matched case-insensitively by prefix, and everything except
                    // DATA and QUIT gets 250.
                    String command = line.toUpperCase();
                    if (command.startsWith("DATA")) {
                        out.print("354 go on\r\n");
                        out.flush();
                        StringBuilder data = new StringBuilder();
                        // Reads DATA lines up to the lone dot and undoes dot-stuffing, e.g. "..x"
                        // becomes ".x"; lines are rejoined with CRLF.
                        for (String dataLine = in.readLine(); dataLine != null && !dataLine.equals("."); dataLine = in.readLine()) {
                            data.append(dataLine.startsWith("..") ? dataLine.substring(1) : dataLine).append("\r\n");
                        }
                        // The mail is queued before 250 is sent, so it is already available to the
                        // test when the client sees the reply.
                        mails.add(data.toString());
                        out.print("250 queued\r\n");
                    } else if (command.startsWith("QUIT")) {
                        out.print("221 bye\r\n");
                        out.flush();
                        // QUIT leaves the line loop; try-with-resources then closes the socket,
                        // and the outer loop accepts the next connection.
                        break;
                    } else {
                        out.print("250 ok\r\n");
                    }
                    out.flush();
                }
            } catch (Exception e) {
                // the next connection, or the end when the socket is closed
            }
        }
    }
}
