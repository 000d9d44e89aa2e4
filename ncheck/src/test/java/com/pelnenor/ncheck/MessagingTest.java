/*
 * Checks the notification sender against real protocol servers in the same JVM. queue writes a
 * NotificationMessage and a single Recipient straight through the repositories, and for FTP
 * attaches the text as report.csv. Each test then calls notificationService.sendNotifications()
 * once, synchronously, and reloads the recipients to read their sent flag and retry count.
 * SmppServer accepts binds on an ephemeral loopback port and records every submit_sm it receives.
 * The appointment test instead drives the REST API through the VisitorsTest helpers and catches
 * mail with PagesTest.serve.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.notification.Recipient;
import com.pelnenor.ncheck.bo.setting.notification.SmsConfig;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.NotificationMessageRepository;
import com.pelnenor.ncheck.repository.RecipientRepository;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.JsonUtil;
import com.pelnenor.ncheck.util.SSLUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.jsmpp.bean.BindType;
import org.jsmpp.bean.CancelSm;
import org.jsmpp.bean.DataSm;
import org.jsmpp.bean.QuerySm;
import org.jsmpp.bean.ReplaceSm;
import org.jsmpp.bean.SubmitMulti;
import org.jsmpp.bean.SubmitSm;
import org.jsmpp.extra.ProcessRequestException;
import org.jsmpp.session.BindRequest;
import org.jsmpp.session.DataSmResult;
import org.jsmpp.session.QuerySmResult;
import org.jsmpp.session.SMPPServerSession;
import org.jsmpp.session.SMPPServerSessionListener;
import org.jsmpp.session.ServerMessageReceiverListener;
import org.jsmpp.session.Session;
import org.jsmpp.session.connection.ServerConnectionFactory;
import org.jsmpp.session.connection.socket.ServerSocketConnection;
import org.jsmpp.util.MessageId;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/**
 * Notifications sent by the queue: the scheduled NotificationService.sendNotifications hands
 * SMS to an SMPP server and uploads report attachments to an FTPS server, both on loopback here.
 */
class MessagingTest extends MariaDbServerTest {

    @Autowired
    private NotificationService notificationService;
    @Autowired
    private NotificationMessageRepository notificationMessageRepository;
    @Autowired
    private RecipientRepository recipientRepository;
    @Autowired
    private CustomerRepository customerRepository;
    @Autowired
    private FileDataService fileDataService;

    /** An SMPP server on loopback that binds the user "sms"/"secret" and keeps each submitted message. */
    private static class SmppServer implements ServerMessageReceiverListener, AutoCloseable {
        /**
         * Holds entries of the form "destination:text", added from jsmpp session threads, hence
         * the synchronized list; tests read it only after sendNotifications returns.
         */
        final List<String> received = Collections.synchronizedList(new ArrayList<>());
        final SMPPServerSessionListener listener;
        final int port;
        final Thread thread;

        SmppServer() throws IOException {
            // Port 0 lets the OS pick a free port. The socket is already bound when its port is
            // read, so the port the tests configure is the one that is listening.
            ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            port = socket.getLocalPort();
            // The factory ignores the port, timeout and backlog it is given: each of its three
            // listen overloads wraps the socket opened above.
            listener = new SMPPServerSessionListener(port, 60000, 50, new ServerConnectionFactory() {
                public ServerSocketConnection listen(int p) {
                    return new ServerSocketConnection(socket);
                }

                public ServerSocketConnection listen(int p, int timeout) {
                    return new ServerSocketConnection(socket);
                }

                public ServerSocketConnection listen(int p, int timeout, int backlog) {
                    return new ServerSocketConnection(socket);
                }
            });
            // Registering this object as the receiver routes submit_sm requests from every
            // accepted session to onAcceptSubmitSm.
            listener.setMessageReceiverListener(this);
            // Runs the accept loop on its own thread. Each connection has 5000 ms to bind, and
            // only a transmitter bind as sms/secret is accepted; any other bind is rejected. Any
            // exception ends the loop and the thread, including the one accept throws after
            // close() shuts the listener.
            thread = new Thread(() -> {
                try {
                    while (true) {
                        SMPPServerSession session = listener.accept();
                        BindRequest bind = session.waitForBind(5000);
                        // The recipient with the wrong password in
                        // smsGoesToEachRecipientThroughSmpp takes the reject branch, and that is
                        // what leaves it unsent.
                        if (bind.getBindType() == BindType.BIND_TX && "sms".equals(bind.getSystemId())
                                && "secret".equals(bind.getPassword())) {
                            bind.accept("stand-in");
                        } else {
                            bind.reject(0x0E);
                        }
                    }
                } catch (Exception closed) {
                    // the listener was closed
                }
            });
            thread.start();
        }

        @Override
        public MessageId onAcceptSubmitSm(SubmitSm submitSm, SMPPServerSession source) throws ProcessRequestException {
            // Decodes the short message as ISO-8859-1, one char per byte, so the recorded ASCII
            // text equals the text the tests queued.
            received.add(submitSm.getDestAddress() + ":" + new String(submitSm.getShortMessage(), StandardCharsets.ISO_8859_1));
            try {
                // The message id is the running count in hex, e.g. the third message gets "3" and
                // the seventeenth "11".
                return new MessageId(Integer.toHexString(received.size()));
            } catch (Exception ex) {
                throw new ProcessRequestException(ex.getMessage(), 8);
            }
        }

        @Override
        public org.jsmpp.bean.SubmitMultiResult onAcceptSubmitMulti(SubmitMulti submitMulti, SMPPServerSession source) {
            return null;
        }

        @Override
        public QuerySmResult onAcceptQuerySm(QuerySm querySm, SMPPServerSession source) {
            return null;
        }

        @Override
        public void onAcceptReplaceSm(ReplaceSm replaceSm, SMPPServerSession source) {
        }

        @Override
        public void onAcceptCancelSm(CancelSm cancelSm, SMPPServerSession source) {
        }

        @Override
        public DataSmResult onAcceptDataSm(DataSm dataSm, Session source) {
            return null;
        }

        @Override
        public void close() throws IOException {
            // Closing the listener makes the pending accept throw, which ends the accept thread.
            listener.close();
        }
    }

    /**
     * Saves a message of the given type, titled "Report", for the first customer that has a name.
     * It then saves one Recipient whose recipient column holds the JSON of to and whose config
     * column holds the JSON of config, or null when config is null. For FTP, the text is also
     * attached as report.csv in UTF-8, and the FTPS test later reads that content back from disk.
     * Nothing is sent here; the rows wait for sendNotifications.
     */
    private Recipient queue(NotificationMessage.MessageType type, String text, Map<String, String> to, Object config) {
        NotificationMessage message = new NotificationMessage();
        message.setMessageType(type);
        message.setCustomer(customerRepository.findTopByNameIsNotNull());
        message.setTitle("Report");
        message.setMessage(text);
        // The message is saved first so that the attachment and the recipient refer to the
        // persisted row.
        message = notificationMessageRepository.save(message);
        if (type == NotificationMessage.MessageType.FTP) {
            fileDataService.saveAttachments(message, Collections.singletonList(new FileDataService.DataFile("report.csv",
                    new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)))));
        }
        Recipient recipient = new Recipient();
        recipient.setNotificationMessage(message);
        recipient.setRecipient(JsonUtil.toJsonString(to));
        recipient.setConfig(config == null ? null : JsonUtil.toJsonString(config));
        return recipientRepository.save(recipient);
    }

    private Recipient reload(Recipient recipient) {
        // Rereads the row after sendNotifications so that sent and retryAttempts show what the
        // service stored, not this in-memory copy; get() fails the test if the row is gone.
        return recipientRepository.findById(recipient.getRecipientId()).get();
    }

    @Test
    void smsGoesToEachRecipientThroughSmpp() throws Exception {
        try (SmppServer smpp = new SmppServer()) {
            SmsConfig config = new SmsConfig();
            config.setHost("127.0.0.1");
            config.setPort(String.valueOf(smpp.port));
            config.setUserName("sms");
            // The stored password is encrypted with CryptoUtil, while the server compares the
            // plaintext "secret" in the bind.
            config.setPassword(CryptoUtil.encryptString("secret"));
            // The nanoTime suffix keeps the text unique, so messages left on the shared database
            // by earlier runs cannot satisfy containsAll.
            String text = "Late " + System.nanoTime();
            Map<String, String> to = new HashMap<>();
            to.put("from", "NCHECK");
            // Numbers are separated by semicolons, with a trailing one. The assertion below
            // expects one submit to each, 4470001 and 4470002.
            to.put("to", "4470001;4470002;");
            Recipient sent = queue(NotificationMessage.MessageType.SMS, text, to, config);

            SmsConfig wrong = new SmsConfig();
            wrong.setHost("127.0.0.1");
            wrong.setPort(String.valueOf(smpp.port));
            wrong.setUserName("sms");
            wrong.setPassword(CryptoUtil.encryptString("wrong"));
            Recipient refused = queue(NotificationMessage.MessageType.SMS, text + " refused", to, wrong);

            // Called directly rather than waiting for the schedule, so both queued recipients have
            // been processed before the asserts run.
            notificationService.sendNotifications();

            assertTrue(reload(sent).isSent());
            assertTrue(smpp.received.containsAll(List.of("4470001:" + text, "4470002:" + text)), smpp.received.toString());
            // A refused bind leaves the message unsent, to be tried again.
            assertFalse(reload(refused).isSent());
            // The check accepts any count of one or more, since it only needs the failed attempt
            // to have been recorded.
            assertTrue(reload(refused).getRetryAttempts() >= 1);
        }
    }

    /**
     * An appointment notification by SMS and e-mail: the visitor's phone gets the
     * APPOINTMENT text and the visitor's mailbox its mail.
     */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void visitAppointmentNotificationGoesOutBySms() throws Exception {
        String admin = token("admin", "admin");
        // Element 0 of the returned array is used below both as the roster id in the notification
        // URL and as schedule_id.
        long[] schedule = VisitorsTest.schedule(this, admin);
        String first = "sms" + System.nanoTime();
        // The phone is 44 followed by nanoTime modulo 1e9, so at most nine more digits. For
        // example, nanoTime 123456789012345 gives 44789012345, so each run has its own number to
        // look for in smpp.received.
        String phone = "44" + System.nanoTime() % 1_000_000_000L;
        // The appointment starts one hour (3,600,000 ms) from now.
        Map request = VisitorsTest.request(schedule, first, System.currentTimeMillis() + 3600_000L);
        request.put("primaryTelephone", phone);
        // A reminder before the start and one after the end: the visit request queues both.
        List<Map> reminder = List.of(Map.of("messageType", "EMAIL", "notifyVisitor", true));
        // Offsets of -600 for ON_APPOINTMENT_START and 600 for ON_APPOINTMENT_END give two
        // reminder entries, each an e-mail to the visitor. The count of two non-canceled REMINDER
        // messages below depends on both.
        VisitorsTest.ok(VisitorsTest.call(this, HttpMethod.POST, "/api/admin/roster/" + schedule[0] + "/notification_configuration", admin, List.of(
                Map.of("eventType", "ON_APPOINTMENT_START", "sendTimeStrategy", Map.of("time", -600), "notificationRecipients", reminder),
                Map.of("eventType", "ON_APPOINTMENT_END", "sendTimeStrategy", Map.of("time", 600), "notificationRecipients", reminder))));
        String pass = (String) ((Map) VisitorsTest.ok(VisitorsTest.call(this, HttpMethod.POST,
                "/api/visit_admin/visit/visit_request", admin, request))).get("passCode");
        // Takes the id of the first appointment listed for the schedule.
        Number appointmentId = (Number) ((Map) ((List) VisitorsTest.ok(VisitorsTest.call(this, HttpMethod.GET,
                "/api/visit_admin_audit/visit/appointment?schedule_id=" + schedule[0], admin, null))).get(0)).get("id");
        // Canceled messages are filtered out, and a null canceled flag counts as not canceled, so
        // only the pending reminders are counted.
        assertEquals(2, notificationMessageRepository.findByNotificationTypeAndNotificationObjectId(NotificationMessage.NotificationType.REMINDER,
                appointmentId.longValue()).stream().filter(message -> !Boolean.TRUE.equals(message.getCanceled())).count());
        // Both servers take ephemeral loopback ports. try-with-resources closes them at the end,
        // which ends the SMPP accept loop and the SMTP serve loop.
        try (SmppServer smpp = new SmppServer(); ServerSocket smtp = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            BlockingQueue<String> mails = new LinkedBlockingQueue<>();
            // Marked daemon so that a serve loop still blocked in accept cannot keep the JVM
            // alive.
            Thread thread = new Thread(() -> PagesTest.serve(smtp, mails));
            thread.setDaemon(true);
            thread.start();
            // Unlike the SmsConfig built in the first test, this JSON carries the plaintext
            // password. The finally block resets the setting for the tests that follow.
            VisitorsTest.ok(VisitorsTest.call(this, HttpMethod.POST, "/api/admin/settings/NOTIFICATION_CONFIG", admin,
                    "{\"smsConfig\":{\"host\":\"127.0.0.1\",\"port\":\"" + smpp.port + "\",\"userName\":\"sms\",\"password\":\"secret\"},"
                    + "\"emailConfig\":{\"host\":\"127.0.0.1\",\"port\":" + smtp.getLocalPort() + ",\"sender\":\"ncheck@example.com\"}}"));
            // A recipient with no address is skipped; the SMS and the e-mail after it both go out.
            VisitorsTest.ok(VisitorsTest.call(this, HttpMethod.POST, "/api/visit_admin/visit/appointment/" + appointmentId
                    + "/send_notification?notificationType=APPOINTMENT", admin, List.of(Map.of("messageType", "EMAIL", "notifyVisitor", false),
                    Map.of("messageType", "SMS", "notifyVisitor", true), Map.of("messageType", "EMAIL", "notifyVisitor", true))));
            // The REMINDER send yields the "this is a reminder" SMS checked next; the APPOINTMENT
            // send above yields the SMS that carries the pass code.
            VisitorsTest.ok(VisitorsTest.call(this, HttpMethod.POST, "/api/visit_admin/visit/appointment/" + appointmentId
                    + "/send_notification?notificationType=REMINDER", admin, List.of(Map.of("messageType", "SMS", "notifyVisitor", true))));
            notificationService.sendNotifications();
            assertTrue(smpp.received.stream().anyMatch(m -> m.startsWith(phone + ":Hello " + first + " Visitor, this is a reminder of your visit for ")),
                    smpp.received.toString());
            // If no SMS went to the phone, orElse yields the whole received list; that string
            // fails the startsWith check and shows in the message what did arrive.
            String sms = smpp.received.stream().filter(m -> m.startsWith(phone + ":")).findFirst().orElse(smpp.received.toString());
            assertTrue(sms.startsWith(phone + ":Hello " + first + " Visitor, your visit for "), sms);
            assertTrue(sms.endsWith(" Your visitor pass: " + pass), sms);
            // The first poll waits up to 20 seconds for delivery. Later polls wait 5 seconds each
            // and skip mail to other addresses; a null poll ends the loop and fails the assertion
            // below.
            String mail = mails.poll(20, TimeUnit.SECONDS);
            while (mail != null && !mail.contains("To: " + first + "@example.com")) {
                mail = mails.poll(5, TimeUnit.SECONDS);
            }
            assertTrue(mail != null, "no mail to the visitor");
        } finally {
            VisitorsTest.call(this, HttpMethod.POST, "/api/admin/settings/reset/NOTIFICATION_CONFIG", admin, null);
        }
    }

    @Test
    void reportsAreUploadedToAnFtpsServer() throws Exception {
        // A fresh temp directory is the FTP user's home, and its reports folder is the upload
        // target named by directory below.
        Path home = Files.createTempDirectory("ftp");
        Files.createDirectories(home.resolve("reports"));
        Path keystore = home.resolve("ftp.pfx");
        // Writes a PKCS12 key store with alias ftp and password ftpsecret, which the SSL
        // configuration below opens.
        SSLUtil.generateDefaultKey(keystore, "ftp", "ftpsecret", "PKCS12");
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // The recipient map below names no port, yet the upload is expected to reach this listener
        // on port 21.
        listener.setPort(21);
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore.toFile());
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("ftpsecret");
        ssl.setKeyAlias("ftp");
        listener.setSslConfiguration(ssl.createSslConfiguration());
        serverFactory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("reports");
        user.setPassword("ftppass");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        // A properties-backed user manager holds the single user, and its WritePermission allows
        // the upload.
        serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        serverFactory.getUserManager().save(user);
        FtpServer server = serverFactory.createServer();
        server.start();
        try {
            // The nanoTime value makes the CSV unique; the whole uploaded file is compared with it
            // as UTF-8.
            String text = "code,name\n" + System.nanoTime() + ",Ann\n";
            Map<String, String> to = new HashMap<>();
            to.put("host", "127.0.0.1");
            to.put("userName", "reports");
            to.put("password", CryptoUtil.encryptString("ftppass"));
            to.put("directory", "reports");
            Recipient uploaded = queue(NotificationMessage.MessageType.FTP, text, to, null);
            // Same target with an encrypted wrong password: the login fails, so this recipient
            // should stay unsent with a retry counted.
            Map<String, String> denied = new HashMap<>(to);
            denied.put("password", CryptoUtil.encryptString("wrong"));
            Recipient refused = queue(NotificationMessage.MessageType.FTP, text, denied, null);

            notificationService.sendNotifications();

            assertTrue(reload(uploaded).isSent());
            List<Path> files;
            try (Stream<Path> list = Files.list(home.resolve("reports"))) {
                files = list.collect(Collectors.toList());
            }
            assertFalse(files.isEmpty());
            // The first listed file is taken to be the upload. Its name starts with "report - "
            // and ends in ".csv", so it differs from the attachment name report.csv.
            assertTrue(files.get(0).getFileName().toString().startsWith("report - "), files.toString());
            assertTrue(files.get(0).getFileName().toString().endsWith(".csv"), files.toString());
            assertEquals(text, new String(Files.readAllBytes(files.get(0)), StandardCharsets.UTF_8));
            assertFalse(reload(refused).isSent());
            assertTrue(reload(refused).getRetryAttempts() >= 1);
        } finally {
            server.stop();
            // Sorting in reverse path order deletes children before their parent directories, so
            // the temp tree is removed from the bottom up.
            try (Stream<Path> walk = Files.walk(home)) {
                walk.sorted(Collections.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }
}
