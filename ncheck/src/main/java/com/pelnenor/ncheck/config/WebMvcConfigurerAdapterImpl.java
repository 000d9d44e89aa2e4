/*
 * Maps fixed URLs straight to FreeMarker views, picks the per-request locale from a cookie, and
 * lets a "lang" request parameter change it. Signup, home, plan and visit-request pages are
 * registered only when the deployment is not standalone. Legal, login, OAuth consent, dashboard
 * and home pages are registered for every deployment. The localeResolver bean also sets the JVM
 * default locale that the FreeMarker configuration reads.
 */
package com.pelnenor.ncheck.config;

import com.pelnenor.ncheck.util.DeploymentType;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;
import org.springframework.web.servlet.i18n.CookieLocaleResolver;
import org.springframework.web.servlet.i18n.LocaleChangeInterceptor;

@Configuration
public class WebMvcConfigurerAdapterImpl extends WebMvcConfigurerAdapter {

	@Value("${application.instance}")
	private DeploymentType deploymentType;
	
	@Override
	public void addViewControllers(ViewControllerRegistry registry) {
		// "/sign-up" and "/sign_up" both render the same "signup" view.
		if(!deploymentType.isStandalone()) {
			registry.addViewController("/").setViewName("index");
			registry.addViewController("/sign-up").setViewName("signup");
			registry.addViewController("/verify-email").setViewName("verify-email");
			registry.addViewController("/sign-up-thank-you").setViewName("sign-up-thank-you");
			registry.addViewController("/welcome-to-ncheck").setViewName("welcome-to-ncheck");
			registry.addViewController("/sysadmin_home").setViewName("sysadmin_home");
			registry.addViewController("/reseller_home").setViewName("reseller_home");
			registry.addViewController("/confirm_email").setViewName("confirm_email");
			registry.addViewController("/sign_up").setViewName("signup");
			registry.addViewController("/plans").setViewName("plans");
			registry.addViewController("/visit-request").setViewName("visit_requests");
		}
		registry.addViewController("/privacy-policy").setViewName("privacy");
		registry.addViewController("/terms").setViewName("terms");
		registry.addViewController("/login").setViewName("login");
		registry.addViewController("/oauth/confirm_access").setViewName("authorize");
		registry.addViewController("/admin_home").setViewName("admin_home");
		registry.addViewController("/user_home").setViewName("user_home");
		registry.addViewController("/dashboard").setViewName("dashboard");
		registry.addViewController("/logged_in").setViewName("default");
	}

	@Bean
	public LocaleResolver localeResolver() {
		CookieLocaleResolver cookieLocaleResolver = new CookieLocaleResolver();
		// ALIBABA deployments default to Locale.CHINA and every other type to Locale.US; changing
		// the JVM default here affects the whole process, not just web requests.
		if (deploymentType == DeploymentType.ALIBABA) {
			cookieLocaleResolver.setDefaultLocale(Locale.CHINA);
			Locale.setDefault(Locale.CHINA);
		} else {
			cookieLocaleResolver.setDefaultLocale(Locale.US);
			Locale.setDefault(Locale.US);
		}
		cookieLocaleResolver.setCookieName("LOCALE");
		// The LOCALE cookie is marked Secure and HttpOnly, so browsers send it back only over
		// HTTPS and scripts cannot read it.
		cookieLocaleResolver.setCookieSecure(true);
		cookieLocaleResolver.setCookieHttpOnly(true);
		return cookieLocaleResolver;
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		LocaleChangeInterceptor localeChangeInterceptor = new LocaleChangeInterceptor();
		localeChangeInterceptor.setParamName("lang");
		// A request such as "?lang=fr_FR" switches the locale and stores it through the cookie
		// resolver; an unparseable value is ignored instead of failing the request.
		localeChangeInterceptor.setIgnoreInvalidLocale(true);
		registry.addInterceptor(localeChangeInterceptor);
	}
}
