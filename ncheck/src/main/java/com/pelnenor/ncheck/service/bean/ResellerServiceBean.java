/*
 * Maintains resellers, their admin users, uploaded resources and settings. updateReseller copies
 * the form fields onto a new or stored reseller and saves it. It then stores any uploaded JSON
 * config through the settings service and stores the images through updateResellerFile. Finally it
 * reconciles the admin by email: a matching admin is kept, otherwise the old one is detached and
 * an existing user is linked, or a new user is created and emailed a generated password. Whatever
 * the outcome, its finally block asks ResellerCacheService for a root cache refresh, and domain
 * lookups here are answered through that cache.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.ResellerFileDataName;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.setting.ResellerSettings;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.ResellerRepository;
import com.pelnenor.ncheck.repository.ResellerSettingsRepository;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.ResellerCacheService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.TemplateDataService;
import com.pelnenor.ncheck.util.CryptoUtil;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ResellerServiceBean implements ResellerService {

    private static final Logger LOGGER = LogManager.getLogger(ResellerServiceBean.class);

    @Autowired
    private ResellerRepository resellerRepository;

    @Autowired
    private ResellerSettingsRepository resellerSettingsRepository;

    @Autowired
    private OAuth2UserRepository oAuth2UserRepository;

    @Autowired
    private FileDataService fileDataService;

    @Autowired
    private TemplateDataService templateDataService;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private Configuration freemarkerConfiguration;

    @Autowired
    private ResellerCacheService resellerCacheService;

    @Override
    public Reseller getReseller(long resellerId) {
        // Gives null when no reseller has this id.
        return resellerRepository.findById(resellerId).orElse(null);
    }

    /**
     * Creates or updates a reseller and assigns its admin user by email.
     *
     * @param reseller The updating reseller
     * @return The updated Reseller
     */
    @Transactional
    @Override
    public Reseller updateReseller(Reseller reseller, MultipartFile jsonConfig, MultipartFile thumbnail, MultipartFile footerThumbnail) {
        Reseller updatingReseller = null;
        try {
            // If the id matches nothing, updatingReseller is null, setName throws, and the finally
            // block logs a warning instead of refreshing the cache.
            if (reseller.getResellerId() != null) {
                // an update to the current reseller
                updatingReseller = getReseller(reseller.getResellerId());
            } else {
                // a new reseller
                updatingReseller = new Reseller();
            }
            // update the information
            updatingReseller.setName(reseller.getName());
            updatingReseller.setEmail(reseller.getEmail());
            updatingReseller.setResellerCode(reseller.getResellerCode());
            updatingReseller.setDomainName(reseller.getDomainName());
            updatingReseller.setDescription(reseller.getDescription());
            // From here on the instance returned by save is used, so settings, files and the admin
            // link refer to the persisted reseller.
            updatingReseller = resellerRepository.save(updatingReseller);

            /* save the resource files */
            if (jsonConfig != null) {
                // The upload is decoded as UTF-8 and stored as the RESELLER_CONFIG value. A read
                // failure is only logged and the update continues.
                try (ByteArrayInputStream stream = new ByteArrayInputStream(jsonConfig.getBytes())) {
                    String jsonString = IOUtils.toString(stream, StandardCharsets.UTF_8);
                    settingsService.updateResellerSetting(updatingReseller, ResellerSettings.ResellerSettingKey.RESELLER_CONFIG, jsonString);
                } catch (IOException e) {
                    LOGGER.info("Failed to get JSON data", e);
                }
            }
            if (thumbnail != null) {
                try {
                    // An unreadable image is logged and skipped, and the rest of the update still
                    // runs.
                    updateResellerFile(updatingReseller, ResellerFileDataName.THUMBNAIL, thumbnail.getBytes());
                } catch (IOException e) {
                    LOGGER.error("Invalid image", e);
                }
            }
            if (footerThumbnail != null) {
                try {
                    updateResellerFile(updatingReseller, ResellerFileDataName.FOOTER_THUMBNAIL, footerThumbnail.getBytes());
                } catch (IOException e) {
                    LOGGER.error("Invalid image", e);
                }
            }

            OAuth2User assignedAdmin = updatingReseller.getAdmin();
            // The username is compared with the email ignoring case. Returning here skips the
            // admin reassignment, but the finally block still triggers the cache refresh.
            if (assignedAdmin != null && assignedAdmin.getUsername().equalsIgnoreCase(updatingReseller.getEmail())) {
                // if it is the same there is no need to update
                return updatingReseller;
            }
            /* unassign the reseller from the admin, we will assign by email in
            the next steps depending on the conditions. */
            if (assignedAdmin != null) {
                // Both sides of the link are cleared and saved, the reseller first and then the
                // former admin, so neither keeps pointing at the other.
                updatingReseller.setAdmin(null);
                updatingReseller = resellerRepository.save(updatingReseller);

                assignedAdmin.setReseller(null);
                oAuth2UserRepository.save(assignedAdmin);
            }
            // check if the email has been assigned to a user
            OAuth2User user = oAuth2UserRepository.findByUsernameIgnoreCase(updatingReseller.getEmail(), updatingReseller);
            if (user != null) {
                // if the user exists we will just assign the user
                updatingReseller.setAdmin(user);
                updatingReseller = resellerRepository.save(updatingReseller);
            } else {
                // if the user does not exist we create a new user
                user = new OAuth2User();
                user.setDomainReseller(updatingReseller);
                user.setUsername(updatingReseller.getEmail());
                // The same generated value is passed to setEncryptedPassword and to the email
                // below, so it has to be kept in a local variable before the user is saved.
                String newPassword = CryptoUtil.getPassword();
                user.setEncryptedPassword(newPassword);

                // The user is saved first so the reseller can reference the stored user as its
                // admin.
                user = oAuth2UserRepository.save(user);
                updatingReseller.setAdmin(user);
                updatingReseller = resellerRepository.save(updatingReseller);
                sendNewResellerCreationNotification(updatingReseller, newPassword, true);
            }
        } finally {
            // The finally block runs on every exit, including the early return and any exception.
            // Passing true means that with Kafka enabled the change is broadcast, and otherwise
            // the local map is cleared.
            if (updatingReseller != null) {
                resellerCacheService.updateResellerCache(true);
            } else {
                LOGGER.warn("Updating Reseller Null");
            }
        }
        return updatingReseller;
    }

    @Override
    public void updateResellerResource(Reseller existingReseller, MultipartFile resourceFile) {
        // A null reseller or a null upload does nothing.
        if (existingReseller != null) {
            if (resourceFile != null) {
                String tempDirPath = System.getProperty("java.io.tmpdir");
                File tempFile = null;
                try {
                    // The upload is written to a temp file because ZipFile opens a file on disk.
                    tempFile = File.createTempFile("upload", null);
                    resourceFile.transferTo(tempFile);
                    ZipFile zipFile = new ZipFile(tempFile);
                    // Extraction always goes to the same fixed "cloud" folder under the temp dir.
                    // It is deleted before extraction, so files left by an earlier failed run are
                    // not uploaded again, and deleted after the upload.
                    String extractFolderPath = tempDirPath + File.separator + "cloud";
                    File f = new File(extractFolderPath);
                    if (f.exists() && f.isDirectory()) {
                        FileUtils.deleteDirectory(new File(extractFolderPath));
                    }
                    // Every entry is checked before extractAll, so an archive with any entry that
                    // resolves outside the folder is rejected and nothing is extracted.
                    checkEntriesInsideFolder(zipFile, extractFolderPath);
                    zipFile.extractAll(extractFolderPath);
                    // The whole extracted tree is handed to fileDataService under
                    // "ncheck-resources" and "cloud".
                    fileDataService.saveDirectory("ncheck-resources", "cloud", extractFolderPath);
                    if (f.exists() && f.isDirectory()) {
                        FileUtils.deleteDirectory(new File(extractFolderPath));
                    }
                } catch (IOException | ZipException e) {
                    // IO and zip errors, including a rejected entry, are only logged. The
                    // temp-file deletion below still runs because it sits outside the try.
                    LOGGER.error("Failed to create temp file from uploaded file", e);
                }
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. An entry passes only if it equals the base or
     * starts with the base plus a separator, which stops a sibling such as "cloud2" from matching
     * the prefix "cloud". For example, with base /tmp/cloud, "a/b.txt" gives /tmp/cloud/a/b.txt
     * and passes, while "../x" gives /tmp/x and throws.
     */
    private static void checkEntriesInsideFolder(ZipFile zipFile, String folderPath) throws IOException, ZipException {
        String basePath = new File(folderPath).getCanonicalPath();
        // The header list is untyped here, hence the cast of each element to FileHeader.
        for (Object header : zipFile.getFileHeaders()) {
            String name = ((FileHeader) header).getFileName();
            String entryPath = new File(folderPath, name).getCanonicalPath();
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                throw new ZipException("Zip entry is outside of the target directory: " + name);
            }
        }
    }

    /**
     * Fills a model with the reseller's email data, name, email, password and the current date,
     * renders "reseller_created.ftl", and queues one HTML admin email addressed only to the
     * reseller's email.
     */
    private void sendNewResellerCreationNotification(Reseller reseller, String password, boolean newUser) {
        Map<String, Object> model = new HashMap<>();
        String htmlText = "";
        String subject;
        if (newUser) {
            subject = "New account created";
            templateDataService.setResellerDataToEmailWithReseller(model, reseller);
            model.put("email", reseller.getEmail());
            model.put("name", reseller.getName());
            model.put("password", password);
            model.put("date", new Date().toString());
        } else {
            subject = "Account added as Reseller";
            templateDataService.setResellerDataToEmailWithReseller(model, reseller);
            model.put("email", reseller.getEmail());
            model.put("name", reseller.getName());
            model.put("password", null);
            model.put("date", new Date().toString());
        }
        try {
            htmlText = FreeMarkerTemplateUtils.processTemplateIntoString(
                    freemarkerConfiguration.getTemplate("reseller_created.ftl"),
                    model);

            // Create recipient
            RecipientView recipientView = new RecipientView();
            recipientView.setEmail(reseller.getEmail());

            notificationService.queueAdminEmailNotification(
                    subject,
                    htmlText,
                    NotificationMessage.MessageFormat.HTML,
                    null,
                    null,
                    Collections.singletonList(recipientView));
        } catch (TemplateException | IOException e) {
            // A template or IO failure is logged and not rethrown, so the reseller and user saves
            // that came before it stand.
            LOGGER.error("Exception on send reseller create notification", e);
        }
    }

    @Override
    public List<ResellerSettings> getResellerSettings(Reseller reseller) {
        // The list returned by the repository is extended in place with a default entry for each
        // key. The defaults are not saved and have no reseller set.
        List<ResellerSettings> resellerSettings = resellerSettingsRepository.findByReseller(reseller);
        for (ResellerSettings.ResellerSettingKey setting : ResellerSettings.ResellerSettingKey.values()) {
            ResellerSettings cSetting = new ResellerSettings();
            cSetting.setSettingsKey(setting);
            cSetting.setSettingsValue(setting.getDefaultValue());
            // A default is added only when contains finds no equal element, so which stored
            // entries count as present depends on ResellerSettings.equals.
            if (!resellerSettings.contains(cSetting)) {
                resellerSettings.add(cSetting);
            }
        }
        return resellerSettings;
    }

    @Override
    public ResellerSettings getResellerSettings(Reseller reseller, ResellerSettings.ResellerSettingKey resellerSettingKey) {
        // Unlike the list form, this lookup fills in no default.
        return resellerSettingsRepository.findBySettingsKeyAndReseller(resellerSettingKey, reseller);
    }

    @Override
    public Reseller getReseller(String domainName) {
        // The lookup goes through the cache, so it returns null on standalone deployments and
        // otherwise reflects the first load until the cache is cleared.
        return resellerCacheService.getDomainReseller(domainName);
    }

    @Override
    public Reseller getResellerByCode(String code) {
        // This lookup bypasses the cache and matches the code ignoring case.
        return resellerRepository.findByResellerCodeIgnoreCase(code);
    }


    @Override
    public byte[] getResellerFile(Reseller reseller, ResellerFileDataName fileName) {
        return fileDataService.getFile(reseller, fileName);
    }

    @Override
    public void updateResellerFile(Reseller reseller, ResellerFileDataName fileName, byte[] file) {
        // updateReseller uses this to store the thumbnail and footer thumbnail images.
        fileDataService.saveFile(reseller, fileName, file);
    }
}
