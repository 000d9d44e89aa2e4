/*
 * Links login accounts (OAuth2User records) to customers, persons and system administrators, and
 * finds the account, device, person, admin group, customer or reseller behind a Spring Security
 * Authentication. Every lookup from an Authentication goes through getOAuth2UserDetail, which
 * either uses an NCheckCloudUserDetails principal directly or looks up a String principal within
 * the reseller of the current request domain. The update methods find an account by username,
 * ignoring case, within a reseller, or create one with a generated password. They then relink the
 * owning entity and its admin groups, and keep the replaced account or delete it with its
 * settings, depending on whether persons or superuser customers still reference it. Emails about
 * new or reused accounts are built as FreeMarker HTML or plain text and queued through
 * NotificationService, while reset records and profile thumbnails go straight to their repository
 * and file store.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.authentication.ClientType;
import com.pelnenor.ncheck.authentication.NCheckCloudUserDetails;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.ResetOAuth2User;
import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.repository.AdminGroupRepository;
import com.pelnenor.ncheck.repository.AuditLogRepository;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.repository.DeviceRepository;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.PersonRepository;
import com.pelnenor.ncheck.repository.ResellerRepository;
import com.pelnenor.ncheck.repository.ResetOAuth2UserRepository;
import com.pelnenor.ncheck.repository.SysAdminRepository;
import com.pelnenor.ncheck.repository.UserSettingsRepository;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.NetworkUtil;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Transactional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.stereotype.Service;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;

@Service
public class OAuth2UserServiceBean implements OAuth2UserService {

    private final static Logger LOGGER = LogManager.getLogger(OAuth2UserServiceBean.class);

    @Autowired
    private OAuth2UserRepository oAuth2UserRepository;

    @Autowired
    private DeviceRepository deviceRepository;

    @Autowired
    private PersonRepository personRepository;

    @Autowired
    private CustomerRepository customerRepository;

    @Autowired
    private SysAdminRepository sysAdminRepository;

    @Autowired
    private AdminGroupRepository adminGroupRepository;

    @Autowired
    private UserSettingsRepository userSettingsRepository;

    @Autowired
    private AuditLogRepository auditLogRepository;

    @Autowired
    private ResellerRepository resellerRepository;

    @Autowired
    private ResetOAuth2UserRepository resetOAuth2UserRepository;

    /**
     * Loads the FreeMarker templates for the customer account emails built in sendNotification.
     */
    @Autowired
    private Configuration freemarkerConfiguration;

    /**
     * Stores and fetches profile thumbnails, keyed by account id.
     */
    @Autowired
    private FileDataService fileDataService;

    @Autowired
    private NotificationService notificationService;

    /**
     * Maps the current request domain to a reseller so that usernames from String principals are
     * looked up within that reseller.
     */
    @Autowired
    private ResellerService resellerService;

    /**
     * Queues a plain-text email to one recipient. For a new account the generated password is
     * placed in the body; otherwise the email only says that an existing account was added as a
     * system administrator.
     */
    private void sendSysAdminCreationNotification(String email, String password, boolean newUser) {
        String subject;
        String plainText;
        if (newUser) {
            subject = "New System Admin account created";
            plainText = "Dear User, a System Administrator account has been created on  NCheck. Your password: " + password + "\nPlease reset your password once you login.";
        } else {
            subject = "Account added as System Admin";
            plainText = "Dear user, your account added to as a System administrator";
        }
        RecipientView recipientView = new RecipientView();
        recipientView.setEmail(email);
        notificationService.queueAdminEmailNotification(subject, plainText, NotificationMessage.MessageFormat.PLAIN_TEXT,
                                                        null, null, Collections.singletonList(recipientView));
    }

    /**
     * Renders one of two FreeMarker templates from the customer's company and name, the email and
     * the current date, and queues the result as HTML to a single recipient. Only the new-account
     * template gets the password.
     */
    private void sendNotification(String email, String password, boolean newUser, Customer customer) {
        try {
            String subject; 
            String htmlText;
    
            if (newUser) {
                // New customer account notification
                subject = "New account created";
                Map<String, Object> model = new HashMap<>();
                model.put("company", customer.getCompany());
                model.put("personName", customer.getName());
                model.put("email", email);
                model.put("password", password);
                // Date.toString() gives the current time in the JVM default time zone, so the
                // template receives preformatted text rather than a date object.
                model.put("date", new Date().toString());
    
                htmlText = FreeMarkerTemplateUtils.processTemplateIntoString(
                           freemarkerConfiguration.getTemplate("new_customer_email.ftl"),
                           model);
            } else {
                //Customer account added notification
                subject = "Account added to a customer";
                Map<String, Object> model = new HashMap<>();
                model.put("company", customer.getCompany());
                model.put("personName", customer.getName());
                model.put("email", email);
                model.put("date", new Date().toString());
    
                htmlText = FreeMarkerTemplateUtils.processTemplateIntoString(
                           freemarkerConfiguration.getTemplate("addedtocustomer_email.ftl"),
                           model);
            }
    
            RecipientView recipientView = new RecipientView();
            recipientView.setEmail(email);
    
            notificationService.queueAdminEmailNotification(
                    subject, htmlText, NotificationMessage.MessageFormat.HTML, null, null, Collections.singletonList(recipientView));
    
        } catch (TemplateException | IOException e) {
            // Template and IO failures are logged and swallowed, so the caller's account changes
            // still stand even when no email is queued.
            LOGGER.error("Failed to send email", e);
        }
    }
    
    /**
     * The client type comes from the OAuth2 client id of the request. Any other kind of
     * Authentication, and null, fails the instanceof test and gives null.
     */
    @Override
    public ClientType getClientType(Authentication auth) {
        if (auth instanceof OAuth2Authentication) {
            OAuth2Authentication oAuth2auth = (OAuth2Authentication) auth;
            return ClientType.clientTypeByName(oAuth2auth.getOAuth2Request().getClientId());
        }
        return null;
    }

    /**
     * Both a null Authentication and a null principal give null rather than throwing. Callers such
     * as getOAuth2User depend on this.
     */
    @Override
    public NCheckCloudUserDetails getOAuth2UserDetail(Authentication auth) {
        if(auth == null) {
            return null;
        }

        Object principal = auth.getPrincipal();
        if (principal == null) {
            return null;
        }
            
        // A String principal carries only a username, so the account is looked up again in the
        // repository within the reseller of the current domain. The repository result is wrapped
        // as it comes back.
        if (principal instanceof String) {
            return new NCheckCloudUserDetails(
                oAuth2UserRepository.findByUsernameIgnoreCase(
                    principal.toString(), resellerService.getReseller(NetworkUtil.getDomainName())));
        } else if (principal instanceof NCheckCloudUserDetails) {
            return (NCheckCloudUserDetails) auth.getPrincipal();
        } else {
            // Any other principal type cannot be mapped to an account and gives null.
            return null;
        }
    }

    /**
     * Returns null when getOAuth2UserDetail cannot resolve the Authentication.
     */
    @Override
    public OAuth2User getOAuth2User(Authentication auth) {
        NCheckCloudUserDetails userDetail = this.getOAuth2UserDetail(auth);
        if (userDetail != null) {
            return userDetail.getoAuth2user();
        }
        return null;
    }

    @Override
    public OAuth2User getOAuth2User(String username, Reseller domainReseller) {
        return oAuth2UserRepository.findByUsernameIgnoreCase(username, domainReseller);
    }

    /**
     * A String principal is treated as a device username and looked up directly, without resolving
     * user details. Any other principal gives the resolved user's current device. auth must not be
     * null, because getPrincipal is called first.
     */
    @Override
    public Device getOAuth2Device(Authentication auth) {
        OAuth2User user = null;
        if (auth.getPrincipal() instanceof String) {
            return deviceRepository.findDeviceByUsername(auth.getPrincipal().toString(),
                                                         resellerService.getReseller(
                                                            NetworkUtil.getDomainName()));
        } else {
            NCheckCloudUserDetails userDetail = this.getOAuth2UserDetail(auth);
            if (userDetail != null) {
                user = userDetail.getoAuth2user();
            }
            if (user != null) {
                return user.getCurrentDevice();
            }
        }
        return null;
    }

    /**
     * Unlike getOAuth2User, this uses the result of getOAuth2UserDetail without a null check. The
     * Authentication must have a String or NCheckCloudUserDetails principal. The same precondition
     * holds for the group, sysadmin, customer and reseller lookups below.
     */
    @Override
    public Person getOAuth2Person(Authentication auth) {
        NCheckCloudUserDetails userDetail = this.getOAuth2UserDetail(auth);
        OAuth2User user = userDetail.getoAuth2user();
        if (user != null) {
            return user.getUser();
        }
        return null;
    }

    @Override
    public AdminGroup getOAuth2GroupAdmin(Authentication auth) {
        NCheckCloudUserDetails userDetail = this.getOAuth2UserDetail(auth);
        OAuth2User user = userDetail.getoAuth2user();
        if (user != null) {
            return user.getAdminGroup();
        }
        return null;
    }

    @Override
    public SysAdmin getOAuth2SysAdmin(Authentication auth) {
        NCheckCloudUserDetails userDetail = this.getOAuth2UserDetail(auth);
        OAuth2User user = userDetail.getoAuth2user();
        if (user != null) {
            return user.getCurrentSysAdmin();
        }
        return null;
    }

    @Override
    public Customer getOAuth2CurrentCustomer(Authentication auth) {
        // A null auth gives null here, but other unresolvable principals still need the details to
        // be non-null.
        if (auth != null) {
            NCheckCloudUserDetails userDetail = this.getOAuth2UserDetail(auth);
            OAuth2User user = userDetail.getoAuth2user();
            if (user != null) {
                return user.getCustomer();
            }
        }
        return null;
    }

    @Override
    public Reseller getOAuth2CurrentReseller(Authentication auth) {
        NCheckCloudUserDetails userDetail = this.getOAuth2UserDetail(auth);
        OAuth2User user = userDetail.getoAuth2user();
        if (user != null) {
            return user.getReseller();
        }
        return null;
    }

    @Override
    public OAuth2User updateOAuth2User(OAuth2User oAuth2user) {
        return oAuth2UserRepository.save(oAuth2user);
    }

    /**
     * The thumbnail is stored in the OAUTH_PROFILE_IMAGE directory under the account id as text.
     * getUserThumbnail reads the same key, so the user must already be persisted with an id.
     */
    @Override
    public void setUserThumbnainl(OAuth2User user, byte[] imageData) {
        fileDataService.saveFile(null, FileDataDirectory.OAUTH_PROFILE_IMAGE,
                                 user.getId().toString(), imageData);
    }

    @Override
    public byte[] getUserThumbnail(OAuth2User user) {
        return fileDataService.getFile(null, FileDataDirectory.OAUTH_PROFILE_IMAGE,
                                       user.getId().toString());
    }

    @Override
    public Customer updateOAuth2UserForCustomer(Customer existingCustomer, String newEmail) {
        if (existingCustomer.getEmail() != null 
            && existingCustomer.getEmail().equalsIgnoreCase(newEmail) 
            && existingCustomer.getAdmin() != null
            && existingCustomer.equals(existingCustomer.getAdmin().getCustomer())) {
            return existingCustomer;
        }
        
        // A null email is checked only after the early-return test, and it returns null without
        // touching the customer.
        if(newEmail == null) {
            return null;
        }
        existingCustomer.setEmail(newEmail);
        OAuth2User oAuth2User = existingCustomer.getAdmin();
        // The old admin account gives up this customer only when it also has a linked person. An
        // admin account without a person keeps its customer link.
        if (oAuth2User != null 
            && oAuth2User.getUser() != null 
            && existingCustomer.equals(oAuth2User.getCustomer())) {
            oAuth2User.setCustomer(null);
            oAuth2UserRepository.save(oAuth2User);
        }

        // The lookup uses the lowercased email, but a new account stores newEmail with its
        // original case. Lookups ignore case, so both match later.
        OAuth2User newUser = oAuth2UserRepository.findByUsernameIgnoreCase(
            newEmail.toLowerCase(), existingCustomer.getReseller());
        if (newUser == null) {
            newUser = new OAuth2User();
            newUser.setDomainReseller(existingCustomer.getReseller());
            newUser.setUsername(newEmail);
            newUser.setCustomer(existingCustomer);
            // The plain password is passed to setEncryptedPassword and also emailed. Only the
            // new-account branch has a password to send.
            String newPassword = CryptoUtil.getPassword();
            newUser.setEncryptedPassword(newPassword);
            newUser = oAuth2UserRepository.save(newUser);
            sendNotification(newEmail, newPassword, true, existingCustomer);
        } else {
            sendNotification(newEmail, null, false, existingCustomer);
        }
        // The customer is linked to its new admin account and saved last, after the account
        // exists.
        existingCustomer.setAdmin(newUser);
        existingCustomer = customerRepository.save(existingCustomer);
        return existingCustomer;
    }

    @Override
    public boolean isOAuth2UserUpdated(Person existingPerson) {
        return existingPerson.getEmail() == null 
               || existingPerson.getUser() == null
               || !existingPerson.getEmail().equalsIgnoreCase(existingPerson.getUser().getUsername())
               || !existingPerson.getUser().getUsers().contains(existingPerson);
    }

    /**
     * Returns the generated password only when a new account was created. It returns null when
     * nothing needed updating, when the email was removed, and when an existing account was
     * reused.
     */
    @Override
    public String updateOAuth2UserForPerson(Customer customer, Person existingPerson) {
        if (!this.isOAuth2UserUpdated(existingPerson)) {
            return null;
        }

        // With the email removed, the account is reloaded by username within the customer's
        // reseller so that the unlinking below works on the current persisted state. The reloaded
        // account is used without a null check, so it must still exist there.
        if (existingPerson.getEmail() == null) {
            OAuth2User oAuth2User = existingPerson.getUser();
            if (oAuth2User != null) {
                oAuth2User = oAuth2UserRepository.findByUsernameIgnoreCase(
                    oAuth2User.getUsername(), customer.getReseller());
                
                //Unlink only if the user is linked to the person after the refresh.
                if (oAuth2User.getUser() != null && oAuth2User.getUser().equals(existingPerson)) {
                    oAuth2User.setUser(null);
                    oAuth2User.setCustomer(null);
                    oAuth2User.setAdminGroup(null);
                }
                existingPerson.setUser(null);

                // The account is kept if users other than this person reference it, or if it has
                // superuser customers. For example, users {this person} and no superuser customers
                // means it is deleted, while users {this person, another} means it is kept.
                if (oAuth2User.getUsers() != null && !oAuth2User.getUsers().isEmpty() 
                    && (oAuth2User.getUsers().size() != 1 || !oAuth2User.getUsers().contains(existingPerson))
                    || (oAuth2User.getSuperuserCustomers() != null && !oAuth2User.getSuperuserCustomers().isEmpty())) {
                    oAuth2UserRepository.save(oAuth2User);
                } else {
                    // Settings are deleted before the account so that none are left pointing at a
                    // removed account.
                    this.deleteAllSettings(oAuth2User);
                    oAuth2UserRepository.delete(oAuth2User);
                }
                existingPerson = personRepository.save(existingPerson);

                // The person's admin groups lose their account only after the person is saved.
                if (existingPerson.getAdminGroups() != null) {
                    for (AdminGroup adminGroup : existingPerson.getAdminGroups()) {
                        adminGroup.setUser(null);
                        adminGroupRepository.save(adminGroup);
                    }
                }
            }
            return null;
        }

        // The old account loses its primary-person, customer and admin-group links when it points
        // to this person. It is only unlinked, never deleted, on this path.
        OAuth2User oAuth2User = existingPerson.getUser();
        if (oAuth2User != null 
            && oAuth2User.getUser() != null 
            && oAuth2User.getUser().equals(existingPerson)) {
            oAuth2User.setUser(null);
            oAuth2User.setCustomer(null);
            oAuth2User.setAdminGroup(null);
            oAuth2UserRepository.save(oAuth2User);
        }

        OAuth2User newUser =
            oAuth2UserRepository.findByUsernameIgnoreCase(existingPerson.getEmail().toLowerCase(),
            customer.getReseller());
        String newPassword = null;
        if (newUser == null) {
            newUser = new OAuth2User();
            newUser.setDomainReseller(customer.getReseller());
            // New usernames are lowercased here, unlike the customer and sysadmin paths, which
            // store the given case.
            newUser.setUsername(existingPerson.getEmail().toLowerCase());
            newUser.setCustomer(customer);
            newPassword = CryptoUtil.getPassword();
            newUser.setEncryptedPassword(newPassword);
            newUser = oAuth2UserRepository.save(newUser);
        }

        existingPerson.setUser(newUser);

        existingPerson = personRepository.save(existingPerson);
        // The admin groups come from findByAdmin for this customer and person rather than from the
        // person's own set, and each is pointed at the new or reused account.
        List<AdminGroup> adminGroups = adminGroupRepository.findByAdmin(customer, existingPerson);

        for (AdminGroup adminGroup : adminGroups) {
            adminGroup.setUser(newUser);
            adminGroupRepository.save(adminGroup);
        }
        return newPassword;
    }

    /**
     * The account is found within the reseller of the person's customer, so the person must have a
     * customer. If the person is already linked to that account, null is returned and nothing is
     * saved.
     */
    @Override
    public String updateUsername(Person existingPerson, String username) {
        String newPassword = null;
        OAuth2User oAuth2User = oAuth2UserRepository.findByUsernameIgnoreCase(
            username, existingPerson.getCustomer().getReseller());
        OAuth2User existingPersonOauthUser = existingPerson.getUser();
        if (existingPersonOauthUser != null && existingPersonOauthUser.equals(oAuth2User)) {
            LOGGER.info("OAuth user not changed : {} ", existingPersonOauthUser.getUsername());
            return null;
        }
        // The person's groups are first detached and saved, then pointed at the target account
        // further down, so each group is saved twice when the person had an account.
        if (existingPersonOauthUser != null && existingPerson.getAdminGroups() != null) {
            for (AdminGroup adminGroup : existingPerson.getAdminGroups()) {
                adminGroup.setUser(null);
                adminGroupRepository.save(adminGroup);
            }
        }
        // A missing account is created with a generated password. That password is the return
        // value; reusing an existing account returns null.
        if (oAuth2User == null) {
            LOGGER.info("Creating new user : {}", username);
            oAuth2User = new OAuth2User();
            oAuth2User.setDomainReseller(existingPerson.getCustomer().getReseller());
            oAuth2User.setUsername(username);
            oAuth2User.setCustomer(existingPerson.getCustomer());
            newPassword = CryptoUtil.getPassword();
            oAuth2User.setEncryptedPassword(newPassword);
            oAuth2User = oAuth2UserRepository.save(oAuth2User);
        }

        existingPerson.setUser(oAuth2User);
        existingPerson = personRepository.save(existingPerson);

        if (existingPerson.getAdminGroups() != null) {
            for (AdminGroup adminGroup : existingPerson.getAdminGroups()) {
                adminGroup.setUser(oAuth2User);
                adminGroupRepository.save(adminGroup);
            }
        }

        // The previous account gives up only the links that refer to this person. It is saved but
        // never deleted here, even if nothing references it any more.
        if (existingPersonOauthUser != null) {
            if (existingPersonOauthUser.getAdminGroup() != null 
                && existingPersonOauthUser.getAdminGroup().getAdminPerson().equals(existingPerson)) {
                existingPersonOauthUser.setAdminGroup(null);
            }
            if (existingPersonOauthUser.getUser() != null 
                && existingPersonOauthUser.getUser().equals(existingPerson)) {
                existingPersonOauthUser.setUser(null);
            }
            oAuth2UserRepository.save(existingPersonOauthUser);
        }
        return newPassword;
    }

    /**
     * Runs in one javax transaction, so the unlinking, deletion and relinking below commit
     * together. Nothing changes when the email matches ignoring case and the linked account's
     * current sysadmin is this record.
     */
    @Override
    @Transactional
    public SysAdmin updateOAuth2UserForSysAdmin(SysAdmin existingSysAdmin, String newEmail) {
        if (existingSysAdmin.getEmail() != null 
            && existingSysAdmin.getEmail().equalsIgnoreCase(newEmail) 
            && existingSysAdmin.getUser() != null 
            && existingSysAdmin.getUser().getCurrentSysAdmin().equals(existingSysAdmin)) {
            return existingSysAdmin;
        }
        // A null email detaches the account from this sysadmin. The account is kept if any users
        // or superuser customers remain, and deleted with its settings otherwise.
        if (newEmail == null) {
            OAuth2User oAuth2User = existingSysAdmin.getUser();
            if (oAuth2User != null) {
                if (oAuth2User.getCurrentSysAdmin() != null 
                    && oAuth2User.getCurrentSysAdmin().equals(existingSysAdmin)) {
                    oAuth2User.setCurrentSysAdmin(null);
                }
                existingSysAdmin.setUser(null);
                if (oAuth2User.getUsers() != null && !oAuth2User.getUsers().isEmpty() 
                    || (oAuth2User.getSuperuserCustomers() != null 
                       && !oAuth2User.getSuperuserCustomers().isEmpty())) {
                    oAuth2UserRepository.save(oAuth2User);
                } else {
                    this.deleteAllSettings(oAuth2User);
                    oAuth2UserRepository.delete(oAuth2User);
                }
            }
            existingSysAdmin = sysAdminRepository.save(existingSysAdmin);
        } else {
            // The account for the current email is looked up with a null reseller, the same scope
            // in which new sysadmin accounts are created below without a domain reseller. It is
            // stripped of its sysadmin role if still in use, and deleted otherwise.
            OAuth2User existingUser =
                oAuth2UserRepository.findByUsernameIgnoreCase(existingSysAdmin.getEmail(), null);
            if (existingUser != null) {
                if ((existingUser.getUsers() != null && !existingUser.getUsers().isEmpty()) 
                    || (existingUser.getSuperuserCustomers() != null 
                       && !existingUser.getSuperuserCustomers().isEmpty())) {
                    existingUser.setCurrentSysAdmin(null);
                    oAuth2UserRepository.save(existingUser);
                } else {
                    this.deleteAllSettings(existingUser);
                    oAuth2UserRepository.delete(existingUser);
                }
            }
            OAuth2User newUser = oAuth2UserRepository.findByUsernameIgnoreCase(
                newEmail.toLowerCase(), null);
            // Creating a new account emails its generated password. Reusing an existing account
            // sends only the notice that it was added as a system administrator.
            if (newUser == null) {
                newUser = new OAuth2User();
                newUser.setUsername(newEmail);
                String newPassword = CryptoUtil.getPassword();
                newUser.setEncryptedPassword(newPassword);
                newUser = oAuth2UserRepository.save(newUser);
                sendSysAdminCreationNotification(newEmail, newPassword, true);
            } else {
                sendSysAdminCreationNotification(newEmail, null, false);
            }
            existingSysAdmin.setUser(newUser);
            existingSysAdmin = sysAdminRepository.save(existingSysAdmin);
        }
        return existingSysAdmin;
    }

    @Override
    public void deleteAllSettings(OAuth2User user) {
        userSettingsRepository.deleteByUser(user);
    }

    /**
     * The account is deleted only when all five reference counts are zero: reseller admin,
     * customer admin, admin group, person and sysadmin. Otherwise the call does nothing.
     */
    @Override
    public void deleteUnusedOauth2User(OAuth2User user) {
        if (resellerRepository.countByAdmin(user) == 0
            && customerRepository.countByAdmin(user) == 0 
            && adminGroupRepository.countByUser(user) == 0 
            && personRepository.countByUser(user) == 0
            && sysAdminRepository.countByUser(user) == 0) {
            // Settings, audit log entries and notifications are removed before the account so that
            // no rows keep referencing it.
            userSettingsRepository.deleteByUser(user);
            auditLogRepository.deleteByUser(user);
            notificationService.deleteCPNotifications(user);
            oAuth2UserRepository.delete(user);
        }
    }

    /**
     * Reset records are looked up within a reseller, so the same email or code can exist under
     * different resellers.
     */
    @Override
    public ResetOAuth2User findResetUserByEmail(String email, Reseller domainReseller) {
        return resetOAuth2UserRepository.findByUsernameIgnoreCase(email, domainReseller);
    }

    @Override
    public ResetOAuth2User findResetUserByCode(String code, Reseller domainReseller) {
        return resetOAuth2UserRepository.findByVerificationCode(code, domainReseller);
    }

    @Override
    public ResetOAuth2User updateResetUser(ResetOAuth2User resetUser) {
        return resetOAuth2UserRepository.save(resetUser);
    }

    @Override
    public void deleteResetUser(ResetOAuth2User resetUser) {
        resetOAuth2UserRepository.delete(resetUser);
    }

    /**
     * The person is reloaded by id, so the passed instance is used only for its id. The reloaded
     * person is detached from its account and saved.
     */
    @Override
    @Transactional
    public Person detachOAuth2UserFromPerson(Person existingPerson) {
        existingPerson = personRepository.findByPersonId(existingPerson.getPersonId());
        existingPerson.setUser(null);
        return personRepository.save(existingPerson);
    }

    /**
     * Clears the account's admin group and customer when that group is one of the person's groups,
     * and its primary person and customer when that is this person. The account is saved even if
     * neither applies, and the person's own link is left as it is.
     */
    @Override
    @Transactional
    public void resetOAuth2UserForPerson(Person existingPerson) {
        OAuth2User personUser = existingPerson.getUser();
        if (personUser != null) {
            Set<AdminGroup> groups = existingPerson.getAdminGroups();
            if (personUser.getAdminGroup() != null 
                && groups != null 
                && groups.contains(personUser.getAdminGroup())) {
                personUser.setAdminGroup(null);
                personUser.setCustomer(null);
            }
            if (personUser.getUser() != null 
                && personUser.getUser().equals(existingPerson)) {
                personUser.setUser(null);
                personUser.setCustomer(null);
            }
            oAuth2UserRepository.save(personUser);
        }
    }
    
    /**
     * Delegates to the sysadmin repository's findByUserIsNotNull query.
     */
    @Override
    public Set<OAuth2User> getSysAdmins() {
        return sysAdminRepository.findByUserIsNotNull();
    }
}
