/*
 * Builds the AppData that email templates and views use, in four forms: two methods fill a
 * template map, one adds a Spring Model attribute, and one returns the object. Each method first
 * reads JSON with Jackson, either from the bundled classpath config or from a reseller's
 * RESELLER_CONFIG setting fetched through SettingsService. It then overwrites the instance fields
 * from injected properties. For the default reseller prefix on an ALIBABA deployment, it also
 * replaces the contact fields. The request-based methods map the request host to a reseller
 * through getResellerPrefix and ResellerService. Every method catches any exception and builds
 * AppData from fixed values instead, so a failed read or lookup still leaves data for the
 * template.
 */
package com.pelnenor.ncheck.service.bean;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.setting.ResellerSettings;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.SettingsService;
import com.pelnenor.ncheck.service.TemplateDataService;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.NetworkUtil;
import com.pelnenor.ncheck.util.ServerType;
import com.pelnenor.ncheck.util.logging.LoggerUtil;
import com.pelnenor.ncheck.util.web.AppData;
import com.pelnenor.ncheck.util.web.TemplateUtils;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.ui.Model;

/**
 * Builds the AppData used by email templates and views. Branding comes from the bundled
 * product.config.json or from a reseller's RESELLER_CONFIG setting, and values from the running
 * instance are then laid over it. Any exception switches to hard-coded defaults.
 */
@Service
public class TemplateDataServiceBean implements TemplateDataService {

	private static final String TAG = TemplateDataServiceBean.class.getSimpleName();

    /**
     * Set as the AppData resource path only when the deployment is not standalone. Standalone
     * deployments get an empty string instead.
     */
    private static final String RESOURCE_PATH = "https://cdn.example";
    /**
     * Used as the reseller code when no reseller is known. It is also the only prefix for which
     * the ALIBABA contact override is applied. In standalone mode getResellerPrefix returns the
     * same literal text.
     */
    private static final String DEFAULT_RESELLER_PREFIX = "ncheck";

    @Autowired
    private ResellerService resellerService;

    @Autowired
    private SettingsService settingsService;

    @Autowired
    private TemplateUtils templateUtils;

    @Value("${application.version}")
    private String appVersion;

    /**
     * Spring converts the application.instance text to a DeploymentType constant. Its isStandalone
     * result decides the resource path, whether WebURL2 is set, and whether getResellerPrefix
     * skips the host lookup.
     */
    @Value("${application.instance}")
    private DeploymentType deploymentType;

    @Value("${application.type}")
    private ServerType applicationType;

    @Value("${kafka.enable}")
    private boolean kafkaEnabled;

    /**
     * Read only by getURL, which passes it to NetworkUtil.getHTTPSPort.
     */
    @Value("${server.port}")
    private int defaultPort;

    /**
     * Used only in standalone deployments, as the second web URL. It combines the computer name
     * with the HTTPS port that NetworkUtil returns for server.port.
     */
    private String getURL() {
        return "https://" + NetworkUtil.getComputerName() + ":" + NetworkUtil.getHTTPSPort(defaultPort);
    }

    /**
     * Puts three keys into the caller's map: "today", "data" and "utils". A null reseller makes
     * the prefix the default code, so on ALIBABA the regional contacts are applied. A reseller
     * whose code is, for example, "acme" gives prefix "acme", and the override is skipped.
     */
    @Override
    public void setResellerDataToEmailWithReseller(Map<String, Object> map, Reseller reseller) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // An empty path doubles as the branch flag: it means the config comes from the
            // reseller setting instead of the classpath.
            String filePath = "";
            // A null reseller reads the bundled config file; otherwise the reseller's
            // RESELLER_CONFIG JSON is used.
            String resellerPrefix = reseller != null ? reseller.getResellerCode() : DEFAULT_RESELLER_PREFIX;
            if (reseller == null) {
                filePath = "static/config/product.config.json";
            }
            AppData data;
            if (!filePath.isEmpty()) {
                Resource resource = new ClassPathResource(filePath);
                // The stream comes from the classpath, so a missing file throws and ends in the
                // fallback block.
                data = mapper.readValue(resource.getInputStream(), AppData.class);
            } else {
                String jsonConfig = settingsService.getResellerSetting(reseller,
                        ResellerSettings.ResellerSettingKey.RESELLER_CONFIG);
                // Any failure, including a missing file or a null or malformed config, falls
                // through to the defaults in the catch block.
                data = mapper.readValue(jsonConfig, AppData.class);
            }
            // These values come from the running instance and always override what the config JSON
            // holds.
            data.setVersion(appVersion);
            data.setApplicationType(applicationType);
            data.setResourcePath(deploymentType.isStandalone() ? "" : RESOURCE_PATH);
            data.setStandaloneMode(Boolean.toString(deploymentType.isStandalone()));
            data.setKafkaEnabled(kafkaEnabled);
            if (deploymentType.isStandalone()) {
                // Outside standalone mode WebURL2 is not touched, so it keeps whatever value the
                // JSON supplied.
                data.setWebURL2(getURL());
            }

            // The regional contacts and the yuan currency apply only when there is no reseller or
            // the reseller code equals the default prefix on this deployment type. Other resellers
            // keep their configured values.
            if (DEFAULT_RESELLER_PREFIX.equals(resellerPrefix) && deploymentType == DeploymentType.ALIBABA) {
                data.setInfoEmail("info@product-cn.example");
                data.setSupportEmail("support@product-cn.example");
                data.setWebURL("https://cloud.product-cn.example");
                data.setCurrency("¥");
            }
            
            // The date is taken at call time, so each rendering gets the current moment.
            map.put("today", new Date());
            map.put("data", data);
        } catch (Exception e) {
            // The fallback does not set version from the instance, application type or resource
            // path. The map still receives "today" and "data", so templates can render.
            AppData d = new AppData();
            // The standalone flag and Kafka setting come from injected fields rather than the
            // failed read. They therefore match the running instance even on this path.
            d.setStandaloneMode(Boolean.toString(deploymentType.isStandalone()));
            d.setKafkaEnabled(kafkaEnabled);
            d.setCompany("Example Company");
            d.setCopyrightYear("2019");
            d.setLogo("CompanyLogo.png");
            d.setModePrefix("/cloud");
            d.setResellerPrefix("/ncheck");
            d.setProductOwner("NT");
            d.setVersion("5.0");
            if (deploymentType == DeploymentType.ALIBABA) {
                d.setInfoEmail("info@product-cn.example");
                d.setSupportEmail("support@product-cn.example");
                d.setWebURL("https://cloud.product-cn.example");
                d.setCurrency("¥");
            }
            map.put("today", new Date());
            map.put("data", d);
            LoggerUtil.log(TAG, e.getMessage());
        }
        // Outside the try, so templates get the helpers on both paths.
        map.put("utils", templateUtils);
    }

    /**
     * Always reads the bundled config, whatever reseller is involved. It applies the same instance
     * overlay as the reseller variant and fills the same three map keys.
     */
    @Override
    public void setResellerDataToEmailWithSysAdmin(Map<String, Object> map) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            String filePath = "static/config/product.config.json";
            AppData data;
            Resource resource = new ClassPathResource(filePath);
            data = mapper.readValue(resource.getInputStream(), AppData.class);

            data.setVersion(appVersion);
            data.setApplicationType(applicationType);
            data.setResourcePath(deploymentType.isStandalone() ? "" : RESOURCE_PATH);
            data.setStandaloneMode(Boolean.toString(deploymentType.isStandalone()));
            data.setKafkaEnabled(kafkaEnabled);
            if (deploymentType.isStandalone()) {
                data.setWebURL2(getURL());
            }
            // Here the regional contacts depend only on the deployment type, not on a reseller
            // prefix.
            if (deploymentType == DeploymentType.ALIBABA) {
                data.setInfoEmail("info@product-cn.example");
                data.setSupportEmail("support@product-cn.example");
                data.setWebURL("https://cloud.product-cn.example");
                data.setCurrency("¥");
            }
            
            map.put("today", new Date());
            map.put("data", data);
        } catch (Exception e) {
            AppData d = new AppData();
            d.setStandaloneMode(Boolean.toString(deploymentType.isStandalone()));
            d.setKafkaEnabled(kafkaEnabled);
            d.setCompany("Example Company");
            d.setCopyrightYear("2019");
            d.setLogo("CompanyLogo.png");
            d.setModePrefix("/cloud");
            d.setResellerPrefix("/ncheck");
            d.setProductOwner("NT");
            d.setVersion("5.0");
            if (deploymentType == DeploymentType.ALIBABA) {
                d.setInfoEmail("info@product-cn.example");
                d.setSupportEmail("support@product-cn.example");
                d.setWebURL("https://cloud.product-cn.example");
                d.setCurrency("¥");
            }
            map.put("today", new Date());
            map.put("data", d);
            LoggerUtil.log(TAG, e.getMessage());
        }
        map.put("utils", templateUtils);
    }

    /**
     * Resolves the host twice through resellerService.getReseller: once inside getResellerPrefix
     * and once in the check below. In standalone mode getResellerPrefix skips the lookup, but the
     * check below still uses the host. So a host with a reseller loads the reseller whose code is
     * the default prefix.
     */
    @Override
    public void setResellerDataToView(Model model, HttpServletRequest request) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            String filePath = "";
            // The request host picks the source. An unknown host uses the bundled config; a known
            // host's reseller is loaded again by its code.
            String resellerPrefix = getResellerPrefix(request.getServerName());
            // For an unknown host outside standalone mode, resellerPrefix is the default code.
            // With ALIBABA, the contact override below then applies to the bundled config.
            if (resellerService.getReseller(request.getServerName()) == null) {
                filePath = "static/config/product.config.json";
            }
            AppData data;
            if (!filePath.isEmpty()) {
                Resource resource = new ClassPathResource(filePath);
                data = mapper.readValue(resource.getInputStream(), AppData.class);
            } else {
            	// In standalone mode getResellerPrefix returns a fixed prefix, so this lookup does
            	// not depend on the host.
            	Reseller reseller = resellerService.getResellerByCode(resellerPrefix);
                String jsonConfig = settingsService.getResellerSetting(reseller,
                        ResellerSettings.ResellerSettingKey.RESELLER_CONFIG);
                data = mapper.readValue(jsonConfig, AppData.class);
            }
            data.setVersion(appVersion);
            data.setApplicationType(applicationType);
            data.setResourcePath(deploymentType.isStandalone() ? "" : RESOURCE_PATH);
            data.setStandaloneMode(Boolean.toString(deploymentType.isStandalone()));
            data.setKafkaEnabled(kafkaEnabled);
            if (deploymentType.isStandalone()) {
                data.setWebURL2(getURL());
            }
            // View data also carries the deployment type name, which the email variants do not
            // set.
            data.setDeploymentType(deploymentType.name());
            
            // Calls getResellerPrefix again with the same host instead of reusing resellerPrefix.
            // This performs one more reseller lookup outside standalone mode.
            if (DEFAULT_RESELLER_PREFIX.equals(getResellerPrefix(request.getServerName())) && deploymentType == DeploymentType.ALIBABA) {
                data.setInfoEmail("info@product-cn.example");
                data.setSupportEmail("support@product-cn.example");
                data.setWebURL("https://cloud.product-cn.example");
                data.setCurrency("¥");
            }
            // Only the "data" attribute is added. Unlike the email variants, the model receives
            // neither "today" nor "utils".
            model.addAttribute("data", data);
        } catch (Exception e) {
            AppData d = new AppData();
            d.setStandaloneMode(Boolean.toString(deploymentType.isStandalone()));
            d.setKafkaEnabled(kafkaEnabled);
            d.setDeploymentType(deploymentType.name());
            d.setCompany("Example Company");
            d.setCopyrightYear("2019");
            d.setLogo("CompanyLogo.png");
            d.setModePrefix("/cloud");
            d.setResellerPrefix("/ncheck");
            d.setProductOwner("NT");
            d.setVersion("5.0");
            if (deploymentType == DeploymentType.ALIBABA) {
                d.setInfoEmail("info@product-cn.example");
                d.setSupportEmail("support@product-cn.example");
                d.setWebURL("https://cloud.product-cn.example");
                d.setCurrency("¥");
            }
            // The view fallback also carries the deployment type name, matching the success path.
            model.addAttribute("data", d);
            LoggerUtil.log(TAG, e.getMessage());
        }
    }

    /**
     * Follows the same source selection and overlay as setResellerDataToView but returns the
     * AppData instead of storing it. Callers therefore get an object on both paths.
     */
    @Override
    public AppData getResellerData(HttpServletRequest request) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            String filePath = "";
            String resellerPrefix = getResellerPrefix(request.getServerName());
            if (resellerService.getReseller(request.getServerName()) == null) {
                filePath = "static/config/product.config.json";
            }
            AppData data;
            if (!filePath.isEmpty()) {
                Resource resource = new ClassPathResource(filePath);
                data = mapper.readValue(resource.getInputStream(), AppData.class);
            } else {
                // If the code matches no reseller, the setting lookup or the parse fails, and the
                // handler below returns the fixed data.
                Reseller rs  = resellerService.getResellerByCode(resellerPrefix);
                String jsonConfig = settingsService.getResellerSetting(rs,
                        ResellerSettings.ResellerSettingKey.RESELLER_CONFIG);
                data = mapper.readValue(jsonConfig, AppData.class);
            }
            data.setVersion(appVersion);
            data.setApplicationType(applicationType);
            data.setResourcePath(deploymentType.isStandalone() ? "" : RESOURCE_PATH);
            data.setStandaloneMode(Boolean.toString(deploymentType.isStandalone()));
            data.setKafkaEnabled(kafkaEnabled);
            data.setDeploymentType(deploymentType.name());
            if (deploymentType.isStandalone()) {
                data.setWebURL2(getURL());
            }
            // Same double prefix resolution as in setResellerDataToView. Only the default prefix
            // on ALIBABA gets the regional contacts.
            if (DEFAULT_RESELLER_PREFIX.equals(getResellerPrefix(request.getServerName())) && deploymentType == DeploymentType.ALIBABA) {
                data.setInfoEmail("info@product-cn.example");
                data.setSupportEmail("support@product-cn.example");
                data.setWebURL("https://cloud.product-cn.example");
                data.setCurrency("¥");
            }
            return data;
        } catch (Exception e) {
            AppData d = new AppData();
            d.setStandaloneMode(Boolean.toString(deploymentType.isStandalone()));
            d.setKafkaEnabled(kafkaEnabled);
            d.setDeploymentType(deploymentType.name());
            d.setCompany("Example Company");
            // This fallback sets the default contacts, web URLs and euro currency for every
            // deployment type.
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
            // Only the exception message is logged, not the stack trace, before the fixed data is
            // returned.
            LoggerUtil.log(TAG, e.getMessage());
            return d;
        }
    }

    /**
     * In standalone mode the result is always the default code, with no lookup. Otherwise the host
     * is matched through ResellerService: a host with no reseller also yields the default code,
     * and a matched host yields that reseller's code.
     */
    @Override
    public String getResellerPrefix(String hostName) {
        if (deploymentType.isStandalone()) {
            return "ncheck";
        }
        Reseller reseller = resellerService.getReseller(hostName);
        return reseller != null ? reseller.getResellerCode() : DEFAULT_RESELLER_PREFIX;
    }
}
