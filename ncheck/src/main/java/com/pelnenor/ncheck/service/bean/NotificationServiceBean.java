/*
 * Queues notifications and later delivers them over email, control-panel entries, FTP upload,
 * local directory copy or SMS. queueNotification builds a NotificationMessage and renders its
 * title and body with customer JavaScript templates in a GraalVM polyglot context. It then stores
 * any attachments and one Recipient row that holds the recipient details and a JSON snapshot of
 * the channel settings, resolved from customer, then reseller, then system. sendNotifications
 * polls the pending high-priority recipients and dispatches each one by message type, marking it
 * sent or raising its retry count. Email and FTP targets can be gated by ValidatedRecipient
 * records, whose email confirmation is itself queued through queueNotification. initialize must
 * run first because it fixes the script module root and the default mail sender that rendering and
 * sending rely on.
 */
package com.pelnenor.ncheck.service.bean;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.ControlPanelNotification;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.notification.Recipient;
import com.pelnenor.ncheck.bo.notification.ValidatedRecipient;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.setting.ResellerSettings;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.bo.setting.notification.EmailConfig;
import com.pelnenor.ncheck.bo.setting.notification.NotificationConfig;
import com.pelnenor.ncheck.bo.setting.notification.SmsConfig;
import com.pelnenor.ncheck.bo.view.CustomerContent;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.repository.CPNotificationRepository;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.NotificationMessageRepository;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.RecipientRepository;
import com.pelnenor.ncheck.repository.ResellerRepository;
import com.pelnenor.ncheck.repository.ValidatedRecipientRepository;
import com.pelnenor.ncheck.service.CustomerCustomDataConfigService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.util.ApplicationStatisticsStore;
import com.pelnenor.ncheck.util.BuildConfigUtil;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.FTPUtil;
import com.pelnenor.ncheck.util.JsonUtil;
import com.pelnenor.ncheck.util.MimeTypeConstants;
import com.pelnenor.ncheck.util.NetworkUtil;
import com.pelnenor.ncheck.util.SMSUtil;
import com.pelnenor.ncheck.util.ServerType;
import com.pelnenor.ncheck.util.web.AppData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Source;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NotificationServiceBean implements NotificationService {

    private static final Logger LOGGER = LogManager.getLogger(NotificationServiceBean.class.getSimpleName());
    /**
     * Applied to the SMTP read, connect and write timeouts of every sender built here: 30 * 1000 =
     * 30000 milliseconds.
     */
    private static final int TIMEOUT = 30 * 1000; //in milliseconds
    /**
     * Shared limit: it is passed to findMessagesForSending, and it caps the unvalidated attempts
     * for both email and FTP validation. With attempts at 1 or 2 a confirmation is resent; at 3 or
     * more the target is skipped.
     */
    private static final int RETRY_COUNT = 3;
    /**
     * Only used as the AppData resource path when the deployment is not standalone; standalone
     * gets an empty path.
     */
    private static final String RESOURCE_PATH = "https://resources.example";

    /**
     * Written once in initialize and read by every script context as the CommonJS require root, so
     * template scripts resolve their require() calls against it.
     */
    private String JS_NODE_MODULE_PATH;

    /**
     * Drives the standalone-versus-hosted branches for the default sender, the sender address,
     * reseller data and the reseller prefix.
     */
    @Value("${application.instance}")
    private DeploymentType deploymentType;

    /**
     * When true, every email goes through defaultMailSender and every message is readdressed to
     * debugMail in getMimeMessage.
     */
    @Value("${application.mode.debug}")
    private boolean debugMode;

    @Value("${application.debug.email}")
    private String debugMail;

    /**
     * This and the three mail fields below are only fallbacks; initialize prefers the matching
     * ncheck.mailserver system properties.
     */
    @Value("${spring.mail.host}")
    private String defaultHost;

    @Value("${spring.mail.username}")
    private String defaultUsername;

    @Value("${spring.mail.password}")
    private String defaultPassword;

    @Value("${spring.mail.port}")
    private int defaultSendPort;

    /**
     * Fallback SSL flag, used only when the ncheck.mailserver.ssl2 system property is absent.
     */
    @Value("${ncheck.mailserver.ssl2}")
    private boolean defaultSSL;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private SystemSettingService systemSettingService;

    @Autowired
    private FileDataService fileDataService;

    @Autowired
    private CustomerCustomDataConfigService customerCustomDataConfigService;

    @Autowired
    private NotificationMessageRepository notificationMessageRepository;

    @Autowired
    private RecipientRepository recipientRepository;

    @Autowired
    private CPNotificationRepository cpNotificationRepository;

    @Autowired
    private OAuth2UserRepository oAuth2UserRepository;

    @Autowired
    private CustomerRepository customerRepository;

    @Autowired
    private ValidatedRecipientRepository validatedRecipientRepository;

    @Autowired
    private ResellerRepository resellerRepository;

    /**
     * Stays null when the deployment is standalone and debug mode is off. getMailSender can then
     * return null, and sendNotifications treats that as unavailable configuration and counts a
     * retry.
     */
    private JavaMailSender defaultMailSender;


    /**
     * An empty or absent value makes initialize derive the module root from the classpath or the
     * working directory.
     */
    @Value("${application.nodemodules}")
    private String nodeModulePath;

    @Value("${application.version}")
    private String appVersion;

    @Value("${application.type}")
    private ServerType applicationType;

    @Value("${kafka.enable}")
    private boolean kafkaEnabled;

    /**
     * Passed to NetworkUtil.getHTTPSPort to build the standalone web URL in getURL.
     */
    @Value("${server.port}")
    private int defaultPort;

    /**
     * Runs after the Spring context has been created
     */
    @PostConstruct
    private void initialize() {

        // Precedence for the script root: a configured application.nodemodules wins, then a
        // node_modules folder on the classpath, then the current working directory.
        if (nodeModulePath == null || nodeModulePath.isEmpty()) {
            URL nodeModulePath = NotificationServiceBean.class.getResource("/node_modules");
            // GraalJS needs an existing CommonJS root folder: without node_modules, the working directory.
            String path = Paths.get("").toAbsolutePath().toString();
            // The classpath URL is turned into a file-system path; if that conversion fails, the
            // working directory chosen above is kept.
            if (nodeModulePath != null) {
                try {
                    LOGGER.info("Node Module Path: {}", nodeModulePath.toString());
                    path = Paths.get(nodeModulePath.toURI()).toString();
                } catch (URISyntaxException e) {
                    LOGGER.error("Invalid Path for Node modules");
                }
            } else {
                LOGGER.error("Node module resource not found");
            }
            JS_NODE_MODULE_PATH = path;
        } else {
            JS_NODE_MODULE_PATH = nodeModulePath;
        }

        // Standalone without debug deliberately builds no default sender, so email then depends on
        // per-recipient or first-customer EmailConfig in getMailSender.
        if (deploymentType.isStandalone() && !debugMode) {
            LOGGER.warn("No default mail sender configured!");
        } else {
            LOGGER.info("Configuring default mail sender");

            // A JVM system property overrides the Spring value for host, username and password
            // alike, so an empty-string property still overrides the default.
            String host = System.getProperty("ncheck.mailserver") == null ? defaultHost : System.getProperty("ncheck.mailserver");
            String username = System.getProperty("ncheck.mailserver.username") == null ? defaultUsername : System.getProperty("ncheck.mailserver.username");
            String password = System.getProperty("ncheck.mailserver.password") == null ? defaultPassword : System.getProperty("ncheck.mailserver.password");

            // The port comes from a system property as text; a value such as "abc" is logged and
            // defaultSendPort is kept.
            String port = System.getProperty("ncheck.mailserver.sendport");
            int portNumber = defaultSendPort;
            if (port != null) {
                try {
                    portNumber = Integer.parseInt(port);
                } catch (NumberFormatException ex) {
                    LOGGER.error("Failed to parse port number", ex);
                }
            }

            // Only an absent property falls back to defaultSSL; any value present other than
            // "true" (case-insensitive) parses to false.
            boolean ssl = System.getProperty("ncheck.mailserver.ssl2") == null ? defaultSSL : Boolean.parseBoolean(System.getProperty("ncheck.mailserver.ssl2"));

            JavaMailSenderImpl sender = new JavaMailSenderImpl();
            sender.setHost(host);
            sender.setUsername(username);
            sender.setPassword(password);
            sender.setDefaultEncoding(StandardCharsets.UTF_8.name());

            // getJavaMailProperties returns the sender's own Properties, so the puts below
            // configure this sender directly.
            Properties pros = sender.getJavaMailProperties();
            pros.put("mail.smtp.port", portNumber);
            pros.put("mail.smtp.timeout", TIMEOUT);
            pros.put("mail.smtp.connectiontimeout", TIMEOUT);
            pros.put("mail.smtp.writetimeout", TIMEOUT);


            LOGGER.info("Mail Sender:  Username-" + username + " Mail Server-" + host + " Port-" + portNumber);

            // Authentication and the SSL/STARTTLS choice are set only for this deployment type;
            // other non-standalone types get just the port and timeouts.
            if (deploymentType == DeploymentType.AWS) {
                pros.put("mail.smtp.auth", true);
                // With ssl, an implicit SSL socket on the same port with no plain fallback and a
                // server identity check; otherwise STARTTLS on a plain connection.
                if (ssl) {
                    pros.put("mail.smtp.socketFactory.port", portNumber);
                    pros.put("mail.smtp.socketFactory.fallback", false);
                    pros.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    pros.put("mail.smtp.ssl.checkserveridentity", true);
                } else {
                    pros.put("mail.smtp.starttls.enable", "true");
                }
            }
            defaultMailSender = sender;


        }
    }

    /**
     * Returns a connected FTP client or null. With validation on and a customer known, it loads or
     * creates the ValidatedRecipient keyed by customer, FTP type and host; a new record starts
     * unvalidated at 1 attempt. An unvalidated host at RETRY_COUNT or more attempts returns null
     * without connecting. After connecting, success marks the host validated with 0 attempts. A
     * failure on a validated host resets it to 1 unvalidated attempt, and a failure on an
     * unvalidated host adds one. Example: 1 fails to 2, 2 fails to 3, and the next call returns
     * null at once.
     */
    private FTPClient getFTPClient(String host, String username, String password, Customer customer, boolean validate) {

        ValidatedRecipient validatedRecipient = null;

        if (validate && customer != null) {
            validatedRecipient = validatedRecipientRepository.findValidatedRecipient(customer, NotificationMessage.MessageType.FTP, host);
            if (validatedRecipient == null) {
                validatedRecipient = new ValidatedRecipient();
                validatedRecipient.setCustomer(customer);
                validatedRecipient.setRecipient(host);
                validatedRecipient.setMessageType(NotificationMessage.MessageType.FTP);
                validatedRecipient.setValidated(false);
                validatedRecipient.setRetryAttempts(1);
                validatedRecipientRepository.save(validatedRecipient);
            }

            if (!validatedRecipient.isValidated() && validatedRecipient.getRetryAttempts() >= RETRY_COUNT) {
                LOGGER.warn("Validation attempts exceeded: {}", host);
                return null;
            }
        }

        // The stored password is encrypted; it is decrypted only here, just before connecting.
        FTPClient ftpClient = FTPUtil.connectToFTPServer(host, username, CryptoUtil.decryptString(password));

        // The record is saved again after the outcome, because the first save above only covers a
        // newly created record.
        if (validate && validatedRecipient != null) {
            if (ftpClient == null) {
                if (validatedRecipient.isValidated()) {
                    validatedRecipient.setRetryAttempts(1);
                } else {
                    validatedRecipient.setRetryAttempts(validatedRecipient.getRetryAttempts() + 1);
                }
                validatedRecipient.setValidated(false);
            } else {
                validatedRecipient.setValidated(true);
                validatedRecipient.setRetryAttempts(0);
            }
            validatedRecipientRepository.save(validatedRecipient);
        }
        return ftpClient;
    }


    /**
     * Chooses the sender in this order: debug mode forces the default sender. A null config gives
     * the default sender when hosted; when standalone it uses the email settings of the first
     * named customer, or the default if there are none. Otherwise a fresh JavaMailSenderImpl is
     * built from the config on every call, so nothing is cached between sends.
     */
    private JavaMailSender getMailSender(EmailConfig emailConfig) {

        if (debugMode) {
            return defaultMailSender;
        }

        if (emailConfig == null) {
            if (!deploymentType.isStandalone()) {
                return defaultMailSender;
            }
            // Standalone installs take their mail settings from the first customer that has a
            // name, through the same customer, reseller and system resolution as everywhere else.
            NotificationConfig notificationConfig = getNotificationSettings(customerRepository.findTopByNameIsNotNull(), null);
            if (notificationConfig == null) {
                return defaultMailSender;
            } else {
                EmailConfig customerEmailConfig = notificationConfig.getEmailConfig();
                if (customerEmailConfig == null) {
                    return defaultMailSender;
                }

                emailConfig = customerEmailConfig;
            }
        }

        String host = emailConfig.getHost();
        String username = emailConfig.getUserName();
        // EmailConfig holds the password encrypted; it is decrypted for this sender only.
        String password = CryptoUtil.decryptString(emailConfig.getPassword());
        int portNumber = emailConfig.getPort();
        boolean ssl = emailConfig.isSslEnabled();

        JavaMailSenderImpl sender = new JavaMailSenderImpl();
        sender.setHost(host);
        sender.setDefaultEncoding(StandardCharsets.UTF_8.name());
        Properties pros = sender.getJavaMailProperties();
        pros.put("mail.smtp.port", portNumber);
        pros.put("mail.smtp.timeout", TIMEOUT);
        pros.put("mail.smtp.connectiontimeout", TIMEOUT);
        pros.put("mail.smtp.writetimeout", TIMEOUT);

        // Credentials are attached only when the config asks for authentication; null username or
        // password become empty strings so the sender never receives null.
        if (emailConfig.isAuthentication()) {
            pros.put("mail.smtp.auth", true);
            sender.setUsername(username != null ? username : "");
            sender.setPassword(password != null ? password : "");
        } else {
            pros.put("mail.smtp.auth", false);
        }

        LOGGER.info("Mail Sender:  Username-" + username + " Mail Server-" + host + " Port-" + portNumber);

        // Unlike the default sender, a config sender always gets either implicit SSL or STARTTLS,
        // whatever the deployment type.
        if (ssl) {
            pros.put("mail.smtp.socketFactory.port", portNumber);
            pros.put("mail.smtp.socketFactory.fallback", false);
            pros.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            pros.put("mail.smtp.ssl.checkserveridentity", true);
        } else {
            pros.put("mail.smtp.starttls.enable", "true");
        }
        return sender;
    }

    /**
     * Filters the ';'-separated "to" list down to addresses already validated for this customer. A
     * set removes duplicates and loses order. An unknown address gets a record with 1 attempt, a
     * random 10-character system id and a 20-character confirmation code, and a confirmation mail.
     * An unvalidated address below RETRY_COUNT gets its count raised and the mail resent. Either
     * case is withheld, as is an unvalidated address at the limit. Example: "a;b;a" with a
     * validated and b new returns "a" and queues a confirmation to b. An empty or missing list
     * returns "".
     */
    private String getValidatedEmailRecipients(Customer customer, Map<String, String> recipientMap) {
        String recipientString = recipientMap.get("to");
        Set<String> recipientEmails = new HashSet<>();
        Set<String> removedEmails = new HashSet<>();
        if (recipientString != null && !recipientString.isEmpty()) {
            // Parts are not trimmed, so "a; b" yields " b" as its own address and its own
            // validation record.
            Collections.addAll(recipientEmails, recipientString.split(";"));
        }

        for (String recipientEmail : recipientEmails) {
            ValidatedRecipient validatedRecipient = validatedRecipientRepository.findValidatedRecipient(customer, NotificationMessage.MessageType.EMAIL, recipientEmail);

            if (validatedRecipient == null) {
                validatedRecipient = new ValidatedRecipient();
                validatedRecipient.setCustomer(customer);
                validatedRecipient.setRecipient(recipientEmail);
                validatedRecipient.setMessageType(NotificationMessage.MessageType.EMAIL);
                validatedRecipient.setValidated(false);
                validatedRecipient.setRetryAttempts(1);
                validatedRecipient.setSystemId(CryptoUtil.getRandomAlphaNumericString(10));
                validatedRecipient.setConfirmationCode(CryptoUtil.getRandomAlphaNumericString(20));
                // The saved entity is kept because its generated id becomes the notification
                // object id in sendConfirmationEmail.
                validatedRecipient = validatedRecipientRepository.save(validatedRecipient);
                sendConfirmationEmail(validatedRecipient);
                removedEmails.add(recipientEmail);
                continue;
            }

            if (!validatedRecipient.isValidated() && validatedRecipient.getRetryAttempts() < RETRY_COUNT) {
                validatedRecipient.setRetryAttempts(validatedRecipient.getRetryAttempts() + 1);
                validatedRecipient = validatedRecipientRepository.save(validatedRecipient);
                sendConfirmationEmail(validatedRecipient);
                removedEmails.add(recipientEmail);
                continue;
            }

            if (!validatedRecipient.isValidated() && validatedRecipient.getRetryAttempts() >= RETRY_COUNT) {
                removedEmails.add(recipientEmail);
            }
        }

        // Removal happens after the loop because removing from a HashSet while iterating over it
        // would throw ConcurrentModificationException.
        recipientEmails.removeAll(removedEmails);

        return StringUtils.join(recipientEmails.toArray(), ";");
    }

    /**
     * Builds the full message that mailSender will send. Debug mode sends to and cc to debugMail
     * and ignores the real recipients. The From address comes from the first customer's config
     * when standalone, from emailConfig when hosted, and otherwise from defaultUsername. Messaging
     * and attachment read errors are logged and rethrown as IllegalStateException, which
     * sendNotifications catches and counts as a retry.
     */
    private MimeMessage getMimeMessage(Map<String, String> recipientMap, JavaMailSender mailSender, EmailConfig emailConfig, NotificationMessage notificationMessage, List<FileDataService.DataFile> attachments) {
        MimeMessage mail = mailSender.createMimeMessage();


        try {
            // The multipart flag is required; without it addInline and addAttachment below fail.
            MimeMessageHelper helper = new MimeMessageHelper(mail, true);

            if (debugMode) {
                helper.setTo(debugMail);
                helper.setCc(debugMail);
            } else {
                // Each of to, cc and bcc is optional and split on ';'; absent keys leave that
                // header unset.
                if (recipientMap.get("to") != null) {
                    helper.setTo(recipientMap.get("to").split(";"));
                }

                if (recipientMap.get("cc") != null) {
                    helper.setCc(recipientMap.get("cc").split(";"));
                }

                if (recipientMap.get("bcc") != null) {
                    helper.setBcc(recipientMap.get("bcc").split(";"));
                }
            }

            String sender = null;
            // In standalone mode the emailConfig argument is ignored for the sender address,
            // matching getMailSender's first-customer lookup.
            if (deploymentType.isStandalone()) {
                NotificationConfig notificationConfig = getNotificationSettings(customerRepository.findTopByNameIsNotNull(), null);
                if (notificationConfig != null) {
                    EmailConfig customerEmailConfig = notificationConfig.getEmailConfig();
                    if (customerEmailConfig != null) {
                        if (customerEmailConfig.getSender() != null) {
                            sender = customerEmailConfig.getSender();
                        } else if (customerEmailConfig.getUserName() != null) {
                            sender = customerEmailConfig.getUserName();
                        }
                    }
                }
            } else if (emailConfig != null) {
                if (emailConfig.getSender() != null) {
                    sender = emailConfig.getSender();
                } else if (emailConfig.getUserName() != null) {
                    sender = emailConfig.getUserName();
                }
            } else {
                // Reached only when hosted with no config, i.e. when getMailSender also returned
                // the default sender.
                sender = defaultUsername;
            }

            // A null sender leaves From unset, leaving the mail session to supply any default.
            if (sender != null) {
                helper.setFrom(new InternetAddress(sender));
            }

            helper.setSubject(notificationMessage.getTitle());

            // Only HTML is sent as HTML; every other format is sent as plain text.
            if (notificationMessage.getMessageFormat() == NotificationMessage.MessageFormat.HTML) {
                helper.setText(notificationMessage.getMessage(), true);
            } else {
                helper.setText(notificationMessage.getMessage(), false);
            }

            if (!attachments.isEmpty()) {
                for (FileDataService.DataFile attachment : attachments) {
                    if (attachment.isInline()) {
                        helper.addInline(attachment.getFileName(), new ByteArrayDataSource(IOUtils.toByteArray(attachment.getInputStream()),
                                MimeTypeConstants.getMimeType(attachment.getFileName())));
                    } else {
                        helper.addAttachment(attachment.getFileName(), new ByteArrayDataSource(IOUtils.toByteArray(attachment.getInputStream()),
                                MimeTypeConstants.getMimeType(attachment.getFileName())));
                    }
                }
            }

            // Updates the message headers, such as Content-Type and Message-ID, so they match the
            // parts just added.
            mail.saveChanges();

        } catch (MessagingException e) {
            LOGGER.error("Failed to send message to ", e);
            throw new IllegalStateException("Failed to build message", e);
        } catch (IOException e) {
            LOGGER.error("Failed to get attachments ", e);
            throw new IllegalStateException("Failed to get attachments", e);
        }

        return mail;

    }

    /**
     * Queues the approval email for one pending address; other message types are ignored. The
     * template model holds the customer, the record and a hash of the address joined to the
     * confirmation code. updateValidatedRecipient recomputes the same MD5 from the submitted email
     * to confirm it.
     */
    private void sendConfirmationEmail(ValidatedRecipient validatedRecipient) {

        if (validatedRecipient.getMessageType() != NotificationMessage.MessageType.EMAIL) {
            return;
        }

        Customer customer = validatedRecipient.getCustomer();
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put("customer", customer);
        objectMap.put("recipient", validatedRecipient);
        objectMap.put("hash", CryptoUtil.getMD5(validatedRecipient.getRecipient() + validatedRecipient.getConfirmationCode()));

        RecipientView recipientView = new RecipientView();
        recipientView.setEmail(validatedRecipient.getRecipient());

        // Validation is turned off for this message; otherwise getValidatedEmailRecipients would
        // withhold the confirmation because its own address is still unvalidated. The record's id
        // serves as the object id, and the message is due immediately.
        queueNotification(customer, customer != null ? customer.getReseller() : null, NotificationMessage.NotificationType.SCHEDULED_EMAIL_APPROVAL, validatedRecipient.getValidatedRecipientId(),
                objectMap, null, null, recipientView, false, false, new Date());
    }

    /**
     * Renders the title and body of a message from customer-specific template files. It does
     * nothing for types without content or with no NotificationTypeConfig. Otherwise it loads
     * "notifications/<type>/<path>/<content>.html" and ".js" plus the "<header>.js" script,
     * exposes objectMap, the attachments map and the HTML template as JavaScript globals, and
     * evaluates the scripts. Script errors are logged and leave title and message unset. Errors
     * building the context are rethrown to queueNotification.
     */
    private void updateContentAndTitle(Customer customer, NotificationMessage.NotificationType notificationType, NotificationMessage notificationMessage, Map<String, ?> objectMap, String path, Map<String, String> generatedAttachments) {

        if (!notificationMessage.getMessageType().hasContent()) {
            return;
        }

        NotificationTypeConfig config = customerCustomDataConfigService.getNotificationConfig(customer, notificationType, notificationMessage.getMessageType());
        if (config == null) {
            LOGGER.warn("Message Type not supported for generating Content / Header {}", notificationMessage.getMessageType());
            return;
        }

        String templatePath;
        if (notificationMessage.getMessageType() == NotificationMessage.MessageType.EMAIL) {
            // Each supported type fixes its own format and HIGH priority before rendering, and the
            // type picks the template folder: email, sms or cp.
            notificationMessage.setMessageFormat(NotificationMessage.MessageFormat.HTML);
            notificationMessage.setMessagePriority(NotificationMessage.MessagePriority.HIGH);
            templatePath = "email";
        } else if (notificationMessage.getMessageType() == NotificationMessage.MessageType.SMS) {
            notificationMessage.setMessageFormat(NotificationMessage.MessageFormat.PLAIN_TEXT);
            notificationMessage.setMessagePriority(NotificationMessage.MessagePriority.HIGH);
            templatePath = "sms";
        } else if (notificationMessage.getMessageType() == NotificationMessage.MessageType.CONTROL_PANEL) {
            notificationMessage.setMessageFormat(NotificationMessage.MessageFormat.PLAIN_TEXT);
            notificationMessage.setMessagePriority(NotificationMessage.MessagePriority.HIGH);
            templatePath = "cp";
        } else {
            LOGGER.warn("Message Type not supported for generating Content / Header {}", notificationMessage.getMessageType());
            return;
        }

        String contentTemplate = null;
        String scriptTemplate = null;
        String header = null;

        // Each of the three files is optional: a load failure leaves its variable null and
        // evaluation goes on.
        try {
            contentTemplate = customerCustomDataConfigService.getFileContent(customer,
                    "notifications/" + templatePath + "/" + path + "/" + config.getContentTemplate() + ".html");
        } catch (Exception e) {
            // If there is an exception, content remains null
        }

        try {
            scriptTemplate = customerCustomDataConfigService.getFileContent(customer,
                    "notifications/" + templatePath + "/" + path + "/" + config.getContentTemplate() + ".js");
        } catch (Exception e) {
            // If there is an exception, scriptTemplate remains null
        }

        try {
            header = customerCustomDataConfigService.getFileContent(customer,
                    "notifications/" + templatePath + "/" + path + "/" + config.getHeaderTemplate() + ".js");
        } catch (Exception e) {
            // If there is an exception, header remains null
        }

        // prepare template data
        try (Context context = Context.newBuilder("js")
                .allowHostAccess(HostAccess.ALL).allowHostClassLookup(s -> true)
                .allowExperimentalOptions(true).option("js.commonjs-require-cwd",
                        JS_NODE_MODULE_PATH)
                .option("js.commonjs-require", "true")
                .option("engine.WarnInterpreterOnly", "false")
                .allowIO(true).allowNativeAccess(true).build()) {

            // Every model entry becomes a global of the same name; from queueNotification these
            // include customer, appData, components and sendTime.
            for (Map.Entry<String, ?> entry : objectMap.entrySet()) {
                context.getBindings("js").putMember(entry.getKey(), entry.getValue());
            }

            // The caller's map object itself is exposed, so entries a script adds as name to
            // Base64 content reach queueNotification, which decodes them into inline attachments.
            context.getBindings("js").putMember("attachments", generatedAttachments);
            context.getBindings("js").putMember("template", contentTemplate);

            // Only email and SMS are evaluated; control-panel messages get a format and priority
            // but no rendered text here.
            if (notificationMessage.getMessageType().equals(NotificationMessage.MessageType.EMAIL)) {
                try {
                    // evaluate subject
                    notificationMessage.setTitle(context.eval(Source.newBuilder("js", header, "subject")
                            .mimeType("application/javascript+module").build()).asString());
                    // evaluate content
                    notificationMessage.setMessage(context.eval(Source.newBuilder("js", scriptTemplate, "script")
                            .mimeType("application/javascript+module").build()).toString());

                } catch (Exception ex) {
                    LOGGER.error("Failed to evaluate expression : {}", header, ex);
                }
            } else if (notificationMessage.getMessageType().equals(NotificationMessage.MessageType.SMS)) {
                try {
                    // evaluate subject
                    notificationMessage.setTitle(context.eval(
                            Source.newBuilder("js", header, "subject")
                                    .mimeType("application/javascript+module").build()).asString());
                    // evaluate content
                    String sms = context.eval(Source.newBuilder("js", scriptTemplate, "script")
                            .mimeType("application/javascript+module").build()).toString();


                    notificationMessage.setMessage(sms);

                } catch (Exception ex) {
                    LOGGER.error("Failed to evaluate expression : {}", header, ex);
                }
            }

        } catch (Exception ex) {
            // The error is logged with the template coordinates and rethrown, so queueNotification
            // aborts and logs the whole queueing.
            LOGGER.error("Failed to generate Notification content {}, {}\t{}\t{}", notificationType,
                    templatePath, path, config.getContentTemplate());
            throw ex;
        }
    }


    /**
     * Stores a new control-panel entry for the user, unread and not deleted; exactly one of
     * message and htmlMessage is normally set by the caller.
     */
    private void createCPNotification(String message, String htmlMessage, ControlPanelNotification.NotificationType notificationType,
                                      boolean isPopup, OAuth2User user) {

        ControlPanelNotification controlPanelNotification = new ControlPanelNotification();
        controlPanelNotification.setOauth2User(user);
        controlPanelNotification.setMessage(message);
        controlPanelNotification.setHtmlMessage(htmlMessage);
        controlPanelNotification.setRead(false);
        controlPanelNotification.setDeleted(false);
        controlPanelNotification.setNotificationType(notificationType);
        cpNotificationRepository.save(controlPanelNotification);
    }

    /**
     * Records one more failed attempt and keeps the row unsent; the count is what
     * sendNotifications compares against RETRY_COUNT through findMessagesForSending.
     */
    private void increaseRetryCount(Recipient recipient) {
        int retryCount = recipient.getRetryAttempts();
        retryCount++;
        recipient.setRetryAttempts(retryCount);
        recipient.setSent(false);
        recipientRepository.save(recipient);
    }

    /**
     * Standalone deployments always use the fixed prefix; hosted ones use the reseller code, or
     * the same fixed prefix without a reseller.
     */
    private String getResellerPrefix(Reseller reseller) {
        if (deploymentType.isStandalone()) {
            return "ncheck";
        }
        return reseller != null ? reseller.getResellerCode() : "ncheck";
    }

    /**
     * Built from the machine name and the HTTPS port derived from server.port; only standalone
     * deployments use it.
     */
    private String getURL() {
        return "https://" + NetworkUtil.getComputerName() + ":" + NetworkUtil.getHTTPSPort(defaultPort);
    }

    /**
     * Builds the branding data given to templates as appData. Without a reseller it reads the
     * bundled static/config/product.config.json; with one it parses the reseller's RESELLER_CONFIG
     * JSON. Runtime values such as version, type, deployment and Kafka flag are then written over
     * the parsed data. Any exception, for example a missing or unparsable reseller setting,
     * returns a fixed fallback AppData instead of failing the notification.
     */
    private AppData getResellerData(Reseller reseller) {

        try {
            ObjectMapper mapper = new ObjectMapper();
            String filePath = "";
            AppData data;
            if (reseller == null) {
                filePath = "static/config/product.config.json";
            }

            if (!filePath.isEmpty()) {
                Resource resource = new ClassPathResource(filePath);
                data = mapper.readValue(resource.getInputStream(), AppData.class);
            } else {
                String jsonConfig = settingsService.getResellerSetting(reseller,
                        ResellerSettings.ResellerSettingKey.RESELLER_CONFIG);
                data = mapper.readValue(jsonConfig, AppData.class);
            }

            data.setVersion(appVersion);
            data.setApplicationType(applicationType);
            // Standalone installs serve resources locally, hence the empty resource path.
            data.setResourcePath(deploymentType.isStandalone() ? "" : RESOURCE_PATH);
            data.setStandaloneMode(Boolean.toString(deploymentType.isStandalone()));
            data.setKafkaEnabled(kafkaEnabled);
            data.setDeploymentType(deploymentType.name());

            if (deploymentType.isStandalone()) {
                data.setWebURL2(getURL());
            }

            // For the default prefix on this deployment type, the contact emails, web URL and
            // currency from the config are replaced with region-specific values.
            if (getResellerPrefix(reseller).equalsIgnoreCase("ncheck") && deploymentType == DeploymentType.ALIBABA) {
                data.setInfoEmail("info@product-cn.example");
                data.setSupportEmail("support@product-cn.example");
                data.setWebURL("https://cloud.product-cn.example");
                data.setCurrency("¥");
            }

            return data;

        } catch (Exception e) {

            // The fallback still reflects the live deployment type and Kafka flag, but its version
            // and other branding are fixed values, not appVersion.
            AppData d = new AppData();

            d.setStandaloneMode(Boolean.toString(deploymentType.isStandalone()));
            d.setKafkaEnabled(kafkaEnabled);
            d.setDeploymentType(deploymentType.name());
            d.setCompany("Example Company");
            d.setCopyrightYear("2019");
            d.setSupportEmail("support@product.example");
            d.setLogo("CompanyLogo.png");
            d.setModePrefix("/cloud");
            d.setResellerPrefix("/ncheck");
            d.setProductOwner("NT");
            d.setVersion("5.0");
            d.setWebURL("https://cloud.product.example");
            d.setWebURL2("www.product.example");
            d.setCurrency("€");
            LOGGER.error(e.getMessage());

            return d;
        }
    }

    /**
     * Return the order of preference for notification settings
     * Customer Setting->Reseller Setting->System Settings
     * If they are not set, then return the system settings
     */
    @Override
    public NotificationConfig getNotificationSettings(Customer customer, Reseller reseller) {

        NotificationConfig systemNotificationConfig = null;
        NotificationConfig resellerNotificationConfig = null;
        NotificationConfig customerNotificationConfig = null;

        String systemNotificationConfigString = systemSettingService.getSetting(SystemSetting.SystemSettingKey.NOTIFICATION_CONFIG);
        String resellerNotificationConfigString = settingsService.getResellerSetting(reseller, ResellerSettings.ResellerSettingKey.NOTIFICATION_CONFIG);
        String customerNotificationConfigString = settingsService.getCustomerSettings(customer, SettingsKey.NOTIFICATION_CONFIG);

        // Unknown JSON properties are ignored, so stored settings with extra fields still parse.
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // All three parses share one try, so a parse failure in the system JSON also skips the
        // reseller and customer JSON, and the result holds only what parsed before the error.
        try {
            // Each setting string must be non-null here; an empty string means that level has no
            // override.
            if (!systemNotificationConfigString.isEmpty()) {
                systemNotificationConfig = objectMapper.readValue(systemNotificationConfigString, NotificationConfig.class);
            }

            if (!resellerNotificationConfigString.isEmpty()) {
                resellerNotificationConfig = objectMapper.readValue(resellerNotificationConfigString, NotificationConfig.class);
            }

            if (!customerNotificationConfigString.isEmpty()) {
                customerNotificationConfig = objectMapper.readValue(customerNotificationConfigString, NotificationConfig.class);
            }


        } catch (IOException e) {
            LOGGER.error("Failed to parse the json string", e);
        }

        // Email and SMS are resolved independently, so a customer email config can be combined
        // with a reseller SMS config, for example.
        EmailConfig emailConfig = null;
        if (customerNotificationConfig != null && customerNotificationConfig.getEmailConfig() != null) {
            emailConfig = customerNotificationConfig.getEmailConfig();
        } else if (resellerNotificationConfig != null && resellerNotificationConfig.getEmailConfig() != null) {
            emailConfig = resellerNotificationConfig.getEmailConfig();
        } else if (systemNotificationConfig != null && systemNotificationConfig.getEmailConfig() != null) {
            emailConfig = systemNotificationConfig.getEmailConfig();
        }

        SmsConfig smsConfig = null;
        if (customerNotificationConfig != null && customerNotificationConfig.getSmsConfig() != null) {
            smsConfig = customerNotificationConfig.getSmsConfig();
        } else if (resellerNotificationConfig != null && resellerNotificationConfig.getSmsConfig() != null) {
            smsConfig = resellerNotificationConfig.getSmsConfig();
        } else if (systemNotificationConfig != null && systemNotificationConfig.getSmsConfig() != null) {
            smsConfig = systemNotificationConfig.getSmsConfig();
        }

        // The returned object is the system config, or a new one when none parsed, with the chosen
        // email and SMS configs set on it. Any other field, such as the control-panel config,
        // therefore comes from the system level only.
        if (systemNotificationConfig == null) {
            systemNotificationConfig = new NotificationConfig();
        }

        systemNotificationConfig.setEmailConfig(emailConfig);
        systemNotificationConfig.setSmsConfig(smsConfig);

        return systemNotificationConfig;

    }

    /**
     * Send Notification in queue
     */
    @Override
    public void sendNotifications() {
        // Processes each due recipient row: HIGH priority, not sent, retry limit RETRY_COUNT, due
        // by now. Its stored JSON becomes a string map whose keys depend on the channel: to, cc
        // and bcc for email; to as a user id, type and popup for the control panel; host,
        // userName, password, customerId and directory for FTP; directory for local copies; from
        // and to for SMS. Every failure raises the retry count and moves on to the next row.
        List<Recipient> recipients = recipientRepository.findMessagesForSending(
                NotificationMessage.MessagePriority.HIGH, false, RETRY_COUNT, new Date());

        for (Recipient recipient : recipients) {

            NotificationMessage notificationMessage = recipient.getNotificationMessage();
            NotificationMessage.MessageType messageType = notificationMessage.getMessageType();
            String recipientDetails = recipient.getRecipient();
            // Details that cannot be parsed count as a failed attempt instead of stopping the
            // loop.
            Map<String, String> map = JsonUtil.toObject(recipientDetails, Map.class);

            if (map == null) {
                LOGGER.error("Failed to get recipient details {}", recipientDetails);
                increaseRetryCount(recipient);
                continue;
            }

            if (messageType == NotificationMessage.MessageType.EMAIL) {
                long startTime = System.currentTimeMillis();
                try {

                    // The config is the snapshot taken at queue time; null lets getMailSender
                    // choose its fallback.
                    EmailConfig emailConfig = null;
                    if (recipient.getConfig() != null) {
                        emailConfig = JsonUtil.toObject(recipient.getConfig(), EmailConfig.class);
                    }

                    // Validation rewrites "to" to only the validated addresses; cc and bcc are not
                    // filtered.
                    if (recipient.isValidate() && notificationMessage.getCustomer() != null) {
                        String sendList = getValidatedEmailRecipients(notificationMessage.getCustomer(), map);
                        map.replace("to", sendList);
                    }

                    // An empty list is marked sent and not retried; the unvalidated addresses have
                    // received confirmation mails instead.
                    if (map.get("to") == null || map.get("to").isEmpty()) {
                        LOGGER.warn("Empty email list (No emails available or validated)");
                        recipient.setSent(true);
                        recipientRepository.save(recipient);
                        continue;
                    }

                    LOGGER.info("Trying to send mail " + map.get("to") + " Subject:" + notificationMessage.getTitle());

                    // Null here means standalone without debug and no usable email config, which
                    // counts as a retry.
                    JavaMailSender mailSender = getMailSender(emailConfig);

                    if (mailSender != null) {

                        List<FileDataService.DataFile> attachments = fileDataService.getAttachments(notificationMessage);

                        // Any build or send failure is caught below, counted as a retry and
                        // recorded as a failed send in the statistics.
                        mailSender.send(getMimeMessage(map, mailSender, emailConfig, notificationMessage, attachments));
                        LOGGER.info("Mail sent: " + map.get("to"));
                        recipient.setSent(true);
                        recipientRepository.save(recipient);
                        ApplicationStatisticsStore.updateEmailStats(System.currentTimeMillis() - startTime, true);
                    } else {
                        LOGGER.info("Email configurations not available!");
                        increaseRetryCount(recipient);
                    }

                } catch (Exception ex) {
                    increaseRetryCount(recipient);
                    LOGGER.error("Failed to send mail to " + map.get("to") + "  Subject:" + notificationMessage.getTitle(), ex);
                    ApplicationStatisticsStore.updateEmailStats(System.currentTimeMillis() - startTime, false);
                }
            } else if (messageType == NotificationMessage.MessageType.CONTROL_PANEL) {
                try {
                    // For control-panel messages "to" holds the OAuth2 user id; a non-numeric
                    // value throws and is counted as a retry.
                    Long oAuth2Id = Long.parseLong(map.get("to"));
                    OAuth2User oAuth2User = oAuth2UserRepository.findById(oAuth2Id).orElse(null);
                    if (oAuth2User != null) {

                        // Plain text fills message and HTML fills htmlMessage; any other format
                        // leaves both null.
                        String message = notificationMessage.getMessageFormat() == NotificationMessage.MessageFormat.PLAIN_TEXT ?
                                notificationMessage.getMessage() : null;
                        String htmlMessage = notificationMessage.getMessageFormat() == NotificationMessage.MessageFormat.HTML ?
                                notificationMessage.getMessage() : null;
                        // A missing or unknown "type" makes valueOf throw, which is caught and
                        // counted as a retry.
                        createCPNotification(message, htmlMessage, ControlPanelNotification.NotificationType.valueOf(map.get("type")),
                                Boolean.parseBoolean(map.get("popup")), oAuth2User);
                        recipient.setSent(true);
                        recipientRepository.save(recipient);
                    } else {
                        increaseRetryCount(recipient);
                        LOGGER.warn("Control panel user not found {}", oAuth2Id);
                    }
                } catch (Exception ex) {
                    increaseRetryCount(recipient);
                    LOGGER.error("Failed to send controlpanel notification to " + map.get("to") + "  Subject:" + notificationMessage.getTitle(), ex);
                }
            } else if (messageType == NotificationMessage.MessageType.FTP) {

                // The customer is optional; without it getFTPClient connects without validation
                // bookkeeping.
                Customer customer = null;
                try {
                    if (map.get("customerId") != null) {
                        customer = customerRepository.findById(Long.valueOf(map.get("customerId"))).orElse(null);
                    }
                } catch (NumberFormatException ex) {
                    increaseRetryCount(recipient);
                    LOGGER.error("Invalid customer id {}", map.get("customerId"), ex);
                    continue;
                }

                // The password is passed still encrypted; getFTPClient decrypts it. A null client
                // covers both a failed connection and an exhausted validation.
                FTPClient ftpClient = getFTPClient(map.get("host"), map.get("userName"), map.get("password"), customer, recipient.isValidate());

                if (ftpClient == null) {
                    increaseRetryCount(recipient);
                    LOGGER.warn("Cannot get FTP client connection");
                    continue;
                }

                try {
                    boolean uploaded = true;

                    List<FileDataService.DataFile> attachments = fileDataService.getAttachments(notificationMessage);
                    for (FileDataService.DataFile attachment : attachments) {

                        // Each upload gets a timestamped name with pattern "dd-M-yyyy HH.mm.ss z",
                        // so report.pdf becomes "report - <timestamp>.pdf". A name without an
                        // extension ends with a bare dot.
                        String fileName = FilenameUtils.getBaseName(attachment.getFileName()) + " - " +
                                new SimpleDateFormat("dd-M-yyyy HH.mm.ss z").format(new Date()) +
                                "." + FilenameUtils.getExtension(attachment.getFileName());

                        // The &= keeps uploading the remaining files after a failure, but one
                        // failure marks the whole row for retry, and the retry uploads every file
                        // again under new timestamps.
                        uploaded &= FTPUtil.saveFile(attachment.getInputStream(), map.get("directory"), fileName, ftpClient);
                    }

                    if (!uploaded) {
                        increaseRetryCount(recipient);
                        LOGGER.error("Failed to upload the file to FTP");
                    } else {
                        recipient.setSent(true);
                        recipientRepository.save(recipient);
                        LOGGER.info("Reports successfully uploaded to the ftp server");
                    }
                } catch (Exception ex) {
                    increaseRetryCount(recipient);
                    LOGGER.error("Failed to upload the file to FTP", ex);
                } finally {
                    // The connection is closed whether the upload succeeded or threw.
                    FTPUtil.disconnectFtpClient(ftpClient);
                }
            } else if (messageType == NotificationMessage.MessageType.LOCAL_DIRECTORY) {
                try {
                    List<FileDataService.DataFile> attachments = fileDataService.getAttachments(notificationMessage);
                    for (FileDataService.DataFile attachment : attachments) {

                        String fileName = FilenameUtils.getBaseName(attachment.getFileName()) + " - " +
                                new SimpleDateFormat("dd-M-yyyy HH.mm.ss z").format(new Date()) +
                                "." + FilenameUtils.getExtension(attachment.getFileName());

                        // The target folder comes from the recipient details, and an existing file
                        // with the same name is overwritten.
                        File targetFile = new File(map.get("directory").concat(File.separator).concat(fileName));
                        Files.copy(attachment.getInputStream(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }

                    recipient.setSent(true);
                    recipientRepository.save(recipient);

                } catch (IOException e) {
                    increaseRetryCount(recipient);
                    LOGGER.error("Failed to write file", e);
                }

            } else if (messageType == NotificationMessage.MessageType.SMS) {

                try {

                    SmsConfig smsConfig = null;
                    if (recipient.getConfig() != null) {
                        smsConfig = JsonUtil.toObject(recipient.getConfig(), SmsConfig.class);
                    }

                    // SMS has no fallback sender, so a row queued without an SMS config is retried
                    // until its limit.
                    if (smsConfig == null) {
                        LOGGER.error("SMS config not available!");
                        increaseRetryCount(recipient);
                        continue;
                    }

                    LOGGER.info("Trying to send sms " + map.get("to") + " Subject:" + notificationMessage.getTitle());

                    // The port is stored as text and parsed here, and the password is decrypted
                    // just before sending; a parse error is caught as a retry.
                    boolean sent = SMSUtil.sendSMS(smsConfig.getHost(), Integer.parseInt(smsConfig.getPort()), smsConfig.getUserName(),
                            CryptoUtil.decryptString(smsConfig.getPassword()), map.get("from"), map.get("to"), notificationMessage.getMessage());

                    if (sent) {
                        recipient.setSent(true);
                        recipientRepository.save(recipient);
                    } else {
                        increaseRetryCount(recipient);
                        LOGGER.error("Failed to send sms file");
                    }

                } catch (Exception ex) {
                    increaseRetryCount(recipient);
                    LOGGER.error("Failed to send SMS ", ex);
                }
            } else {
                // Other types are neither marked sent nor retried, so their rows stay pending.
                LOGGER.warn("Message type not supported for sending {}", messageType);
            }
        }

    }


    /**
     * Get Control Panel Notification
     */

    @Override
    public List<ControlPanelNotification> getCPNotifications(OAuth2User user, String isRead, boolean isDeleted,
                                                             ControlPanelNotification.NotificationType notificationType) {
        // isRead is text: null or empty means no read filter, otherwise "true" (any case) filters
        // read and any other value filters unread. The type filter applies only when
        // notificationType is set, and results are always newest first.
        if (notificationType == null) {
            if (isRead != null && !isRead.isEmpty())
                return cpNotificationRepository.findByOauth2UserAndReadAndDeletedOrderByCreatedAtDesc(user, Boolean.parseBoolean(isRead), isDeleted);

            return cpNotificationRepository.findByOauth2UserAndDeletedOrderByCreatedAtDesc(user, isDeleted);
        } else {
            if (isRead != null && !isRead.isEmpty())
                return cpNotificationRepository.findByOauth2UserAndReadAndDeletedAndNotificationTypeOrderByCreatedAtDesc(user, Boolean.parseBoolean(isRead), isDeleted, notificationType);

            return cpNotificationRepository.findByOauth2UserAndDeletedAndNotificationTypeOrderByCreatedAtDesc(user, isDeleted, notificationType);
        }
    }

    @Override
    public ControlPanelNotification getCPNotification(Long notificationId, OAuth2User user) {
        // The lookup matches both the user and the id, so an id belonging to another user does not
        // match.
        return cpNotificationRepository.findByOauth2UserAndNotificationId(user, notificationId);
    }

    @Override
    public ControlPanelNotification updateCPNotification(ControlPanelNotification controlPanelNotification,
                                                         boolean isRead) {
        // Sets the read flag to the given value and returns the saved entity.
        controlPanelNotification.setRead(isRead);
        return cpNotificationRepository.save(controlPanelNotification);
    }

    @Override
    public void deleteCPNotification(ControlPanelNotification controlPanelNotification) {
        // A soft delete: the row stays and only its deleted flag changes, unlike
        // deleteCPNotifications.
        controlPanelNotification.setDeleted(true);
        cpNotificationRepository.save(controlPanelNotification);
    }

    @Override
    public void deleteCPNotifications(OAuth2User user) {
        // Removes every row of the user outright, including those already soft-deleted.
        cpNotificationRepository.deleteByOauth2User(user);
    }

    @Override
    public Long getCPNotificationsCount(OAuth2User user, boolean isRead, boolean isDeleted) {
        return cpNotificationRepository.countByOauth2UserAndReadAndDeleted(user, isRead, isDeleted);
    }

    @Override
    public List<ControlPanelNotification> updateCPNotifications(OAuth2User user, boolean isRead) {
        // Only entries not soft-deleted are updated, and all of them get the same flag.
        List<ControlPanelNotification> controlPanelNotifications = cpNotificationRepository.findByOauth2UserAndDeletedFalse(user);
        controlPanelNotifications.forEach(notification -> notification.setRead(isRead));
        return cpNotificationRepository.saveAll(controlPanelNotifications);
    }

    @Override
    public boolean updateValidatedRecipient(String systemId, String email, String hash) {
        // Confirms an address from the approval link. The hash is recomputed from the submitted
        // email and the stored confirmation code, so a changed email or wrong code returns false.
        // On success the record is validated until now plus the customer's
        // RECIPIENT_VALIDATION_EXPIRE months, e.g. a setting of 6 expires six months after
        // confirmation. A non-numeric setting makes parseInt throw.
        ValidatedRecipient validatedRecipient = validatedRecipientRepository.findBySystemId(systemId);
        if (validatedRecipient != null) {
            String originalHash = CryptoUtil.getMD5(email + validatedRecipient.getConfirmationCode());
            if (originalHash.equals(hash)) {
                validatedRecipient.setValidated(true);
                int months = Integer.parseInt(settingsService.getCustomerSettings(
                        validatedRecipient.getCustomer(), SettingsKey.RECIPIENT_VALIDATION_EXPIRE));

                Date expire = DateUtil.addMonths(new Date(), months);

                validatedRecipient.setValidationExpire(expire);
                validatedRecipientRepository.save(validatedRecipient);
                return true;
            } else {
                LOGGER.info("Invalid hash for provided email : {}", email);
                return false;
            }
        } else {
            LOGGER.info("Invalid email : {}", email);
            return false;
        }
    }

    @Override
    @Async
    @Transactional
    public void deleteOldNotificationDataAsync() {

        // The cutoff is one month before now; all messages created earlier are removed.
        Date deleteBefore = DateUtil.addMonths(new Date(), -1);
        List<NotificationMessage> notificationMessages = notificationMessageRepository.findByCreatedAtBefore(deleteBefore);

        for (NotificationMessage notificationMessage : notificationMessages) {

            // Attachments and recipient rows of each message are removed before the messages
            // themselves, so nothing is left that points at a deleted message.
            fileDataService.deleteAttachments(notificationMessage);
            recipientRepository.deleteByNotificationMessage(notificationMessage);
        }
        notificationMessageRepository.deleteAll(notificationMessages);
    }

    /**
     * Returns the raw HTML at "notifications/<type>/<path>/templates/<template>.html" for email,
     * SMS or control-panel types; other types and load failures return null.
     */
    @Override
    public String getTemplateDataFileContent(Customer customer, String path, String template, NotificationMessage.MessageType messageType) {

        String templatePath;
        if (messageType == NotificationMessage.MessageType.EMAIL) {
            templatePath = "email";
        } else if (messageType == NotificationMessage.MessageType.SMS) {
            templatePath = "sms";
        } else if (messageType == NotificationMessage.MessageType.CONTROL_PANEL) {
            templatePath = "cp";
        } else {
            LOGGER.warn("Message Type not supported for generating template content {}", messageType);
            return null;
        }

        try {
            return customerCustomDataConfigService.getFileContent(customer,
                    "notifications/" + templatePath + "/" + path + "/templates/" + template + ".html");

        } catch (Exception ex) {
            LOGGER.error("Invalid template content", ex);
            return null;
        }
    }

    @Override
    public void cancelNotifications(NotificationMessage.NotificationType notificationType, Long objectId) {
        // Matching messages are only flagged as canceled and saved; nothing is deleted.
        List<NotificationMessage> overridedMessages = notificationMessageRepository.findByNotificationTypeAndNotificationObjectId(notificationType, objectId);
        LOGGER.info("Canceling {} messages of {} for {}  ", overridedMessages.size(), notificationType, objectId);
        overridedMessages.forEach(a -> a.setCanceled(true));
        notificationMessageRepository.saveAll(overridedMessages);
    }

    /**
     * Queues one message per recipient view with the given title and content as they are, with no
     * template rendering. Each message is due now at HIGH priority, and each gets its own copy of
     * the attachments through saveAttachments. Channel settings are resolved with no customer or
     * reseller, and validation is always off.
     */
    @Override
    public void queueAdminEmailNotification(String title, String content, NotificationMessage.MessageFormat messageFormat,
                                            NotificationMessage.NotificationType notificationType,
                                            List<FileDataService.DataFile> fileAttachments, List<RecipientView> recipientViews) {


        for (RecipientView recipientView : recipientViews) {

            NotificationMessage notificationMessage = new NotificationMessage();
            notificationMessage.setMessageType(recipientView.getMessageType());
            notificationMessage.setSendAt(new Date());
            notificationMessage.setNotificationType(notificationType);
            notificationMessage.setMessageFormat(messageFormat);
            notificationMessage.setMessagePriority(NotificationMessage.MessagePriority.HIGH);
            notificationMessage.setTitle(title);
            notificationMessage.setMessage(content);

            notificationMessage = notificationMessageRepository.save(notificationMessage);

            if (fileAttachments != null && !fileAttachments.isEmpty()) {
                fileDataService.saveAttachments(notificationMessage, fileAttachments);
            }

            Recipient recipient = new Recipient();
            recipient.setNotificationMessage(notificationMessage);
            recipient.setRecipient(JsonUtil.toJsonString(recipientView.getRecipient()));

            String configString = null;
            NotificationConfig notificationConfig = getNotificationSettings(null, null);

            if (notificationConfig != null) {
                // Only email, SMS and control panel store a config snapshot; FTP and local
                // directory rows keep a null config.
                switch (notificationMessage.getMessageType()) {
                    case EMAIL:
                        configString = JsonUtil.toJsonString(notificationConfig.getEmailConfig());
                        break;
                    case SMS:
                        configString = JsonUtil.toJsonString(notificationConfig.getSmsConfig());
                        break;
                    case CONTROL_PANEL:
                        configString = JsonUtil.toJsonString(notificationConfig.getCpNotificationConfig());
                        break;
                }
            }

            recipient.setConfig(configString);
            recipient.setSent(false);
            recipient.setRetryAttempts(0);
            recipient.setValidate(false);
            recipientRepository.save(recipient);
        }
    }

    /**
     * Queues one notification. A null recipientView returns at once. With override, earlier
     * messages of the same type and object id are canceled first. The caller's objectMap is
     * enriched and used to render the message, which is saved before its attachments and its
     * single Recipient row. Every exception is logged and swallowed, so a failure after the save
     * can leave a message without a recipient.
     */
    @Override
    public void queueNotification(Customer customer, Reseller reseller, NotificationMessage.NotificationType notificationType,
                                  Long objectId, Map<String, Object> objectMap, String path,
                                  List<FileDataService.DataFile> fileAttachments, RecipientView recipientView, boolean validateRecipient,
                                  boolean override, Date sendAt) {

        NotificationMessage notificationMessage = null;

        try {

            if (recipientView == null) {
                LOGGER.warn("Empty recipient {}", notificationType);
                return;
            }

            if (override && notificationType != null && objectId != null) {

                List<NotificationMessage> overridedMessages = notificationMessageRepository.findByNotificationTypeAndNotificationObjectId(notificationType, objectId);
                LOGGER.info("Overriding the past messages " + overridedMessages.size());
                overridedMessages.forEach(a -> a.setCanceled(true));
                notificationMessageRepository.saveAll(overridedMessages);
            }

            notificationMessage = new NotificationMessage();
            notificationMessage.setMessageType(recipientView.getMessageType());
            notificationMessage.setCustomer(customer);
            notificationMessage.setSendAt(sendAt);
            notificationMessage.setNotificationType(notificationType);
            notificationMessage.setNotificationObjectId(objectId);

            if (customer != null) {
                // This replaces any "customer" entry from the caller, such as the raw Customer put
                // by sendConfirmationEmail, with a CustomerContent view; objectMap must therefore
                // be mutable.
                objectMap.put("customer", new CustomerContent(customer));
            }
            // The reseller is reloaded by id, so an unknown id becomes null and the default
            // branding and settings apply.
            reseller = reseller != null ? resellerRepository.findById(reseller.getResellerId()).orElse(null) : null;
            objectMap.put("appData", getResellerData(reseller));
            objectMap.put("components", BuildConfigUtil.getComponents());
            objectMap.put("sendTime", sendAt);
            Map<String, String> generatedAttachments = new HashMap<>();

            // Rendering happens before the first save so that the title, message, format and
            // priority it sets are stored; a null path falls back to the "common" template folder.
            updateContentAndTitle(customer, notificationType, notificationMessage, objectMap, path == null ? "common" : path,
                    generatedAttachments);

            notificationMessage = notificationMessageRepository.save(notificationMessage);

            // Generated attachments are appended to the caller's list when one is given.
            if (fileAttachments == null) fileAttachments = new ArrayList<>();

            if (!generatedAttachments.isEmpty()) {

                for (Map.Entry<String, String> attachment : generatedAttachments.entrySet()) {
                    LOGGER.info("Attachment : {} {}", attachment.getKey(), attachment.getValue() != null ?
                            attachment.getValue().length() : " Empty attachment");
                    // Script-generated attachments arrive Base64-encoded and are stored as inline
                    // parts, so email HTML can refer to them by name.
                    fileAttachments.add(new FileDataService.DataFile(attachment.getKey(),
                            new ByteArrayInputStream(Base64.getDecoder().decode(attachment.getValue())), true));
                }
            } else {
                LOGGER.info("No Attachments generated");
            }

            if (!fileAttachments.isEmpty()) {
                fileDataService.saveAttachments(notificationMessage, fileAttachments);
            }

            Recipient recipient = new Recipient();
            recipient.setNotificationMessage(notificationMessage);
            recipient.setRecipient(JsonUtil.toJsonString(recipientView.getRecipient()));

            String configString = null;
            // The snapshot is taken now, so later settings changes do not affect messages already
            // queued.
            NotificationConfig notificationConfig = getNotificationSettings(customer, reseller);

            if (notificationConfig != null) {
                switch (notificationMessage.getMessageType()) {
                    case EMAIL:
                        configString = JsonUtil.toJsonString(notificationConfig.getEmailConfig());
                        break;
                    case SMS:
                        configString = JsonUtil.toJsonString(notificationConfig.getSmsConfig());
                        break;
                    case CONTROL_PANEL:
                        configString = JsonUtil.toJsonString(notificationConfig.getCpNotificationConfig());
                        break;
                }
            }

            recipient.setConfig(configString);
            recipient.setSent(false);
            recipient.setRetryAttempts(0);
            // Validation is requested by the caller but never applied on the ON_PREMIS deployment
            // type.
            recipient.setValidate(deploymentType != DeploymentType.ON_PREMIS && validateRecipient);
            recipientRepository.save(recipient);

        } catch (Exception ex) {
            LOGGER.error("Failed to generate notification!", ex);
        } finally {
            if (notificationMessage != null)
                LOGGER.info("Notification Queued for Sending {}", notificationType);
        }

    }
}
