/*
 * Sets up FreeMarker page rendering for Spring MVC. Templates are searched first through a
 * classpath loader rooted at "/templates", which on AWS deployments sends names starting with
 * "cloud" to a remote base URL instead. The search then falls back to the package of
 * FreeMarkerConfigurer. The view resolver turns a view name into a ".ftl" template name that this
 * chain resolves. The template locale is read from the JVM default, which the localeResolver bean
 * sets, so DependsOn makes that bean get created first.
 */
package com.pelnenor.ncheck.config;

import com.pelnenor.ncheck.util.DeploymentType;

import freemarker.cache.ClassTemplateLoader;
import freemarker.cache.MultiTemplateLoader;
import freemarker.cache.NullCacheStorage;
import freemarker.cache.TemplateLoader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;
import org.springframework.web.servlet.view.freemarker.FreeMarkerViewResolver;

@Configuration
@DependsOn("localeResolver")
public class WebAppConfig {

	/**
	 * Filled from the application.instance property and converted to the enum by Spring; it
	 * decides whether "cloud" templates are fetched remotely.
	 */
	@Value("${application.instance}")
	private DeploymentType deploymentType;

	private ClassTemplateLoader getLocalTemplateLoader(final ClassLoader classLoader, final String basePackagePath) {
		
		ClassTemplateLoader classTemplateLoader = new ClassTemplateLoader(classLoader, basePackagePath) {
			
			@Override
			protected URL getURL(String name) {
				if (deploymentType == DeploymentType.AWS && name.startsWith("cloud")) {
					try {
						return new URL(new URL("https://templates.example"), "/" + name);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					return null;
				}
				return super.getURL(name);
			}
			
			@Override
			public Object findTemplateSource(String name) throws IOException {
				// The probe is needed because the overridden getURL builds a URL for every "cloud"
				// name. Without it, a missing remote template would still produce a source, and
				// the MultiTemplateLoader would never fall through to the next loader. A 404
				// answer makes this return null instead.
				boolean objectExists = true;
				if ( (deploymentType == DeploymentType.AWS) && (name.startsWith("cloud")) ) {
					HttpURLConnection huc = (HttpURLConnection) getURL(name).openConnection();
					huc.setRequestMethod("GET");
					huc.connect();
					objectExists = huc.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND;
				}
				return objectExists ? super.findTemplateSource(name) : null;
			}
		};
		return classTemplateLoader;
	}
	
	/**
	 * Static so this placeholder resolver is registered before the configuration beans, which lets
	 * the ${application.instance} fields be resolved.
	 */
	@Bean
	public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
		return new PropertySourcesPlaceholderConfigurer();
	}

	@Bean
	public FreeMarkerConfigurer freeMarkerConfigurer(final ServletContext context) {
		FreeMarkerConfigurer freeMarkerConfigurer = new FreeMarkerConfigurer() {

			@SuppressWarnings("deprecation")
			@Override
			protected void postProcessConfiguration(freemarker.template.Configuration config) {
				ClassTemplateLoader localTemplateLoader = getLocalTemplateLoader(context.getClassLoader(), "/templates");
				// Keeps Spring's bundled macro library (spring.ftl) reachable, since
				// setTemplateLoader below replaces the loader the configurer would otherwise
				// install.
				ClassTemplateLoader baseMvcTplLoader = new ClassTemplateLoader(FreeMarkerConfigurer.class, "");
				MultiTemplateLoader mtl = new MultiTemplateLoader(new TemplateLoader[] { localTemplateLoader, baseMvcTplLoader });
				config.setTemplateLoader(mtl);
				config.setLocale(Locale.getDefault());
				// No template is cached, so each render looks its template up again; for remote
				// "cloud" templates that means a new HTTP probe every time.
				config.setCacheStorage(new NullCacheStorage());
			};

		};

		freeMarkerConfigurer.setDefaultEncoding("UTF-8");
		freeMarkerConfigurer.setPreferFileSystemAccess(false);
		Properties properties = new Properties();
		// With localized lookup, a view "index" under locale en_US is tried as index_en_US.ftl,
		// then index_en.ftl, then index.ftl.
		properties.setProperty("localized_lookup", "true");
		freeMarkerConfigurer.setFreemarkerSettings(properties);
		return freeMarkerConfigurer;
	}

	@Bean
	public FreeMarkerViewResolver viewResolver() {
		FreeMarkerViewResolver viewResolver = new FreeMarkerViewResolver();
        viewResolver.setExposeSpringMacroHelpers(true);
        viewResolver.setExposeRequestAttributes(true);
        viewResolver.setPrefix("");
        viewResolver.setSuffix(".ftl");
        viewResolver.setRequestContextAttribute("rc");
        viewResolver.setContentType("text/html;charset=UTF-8");
		return viewResolver;
	}

}
