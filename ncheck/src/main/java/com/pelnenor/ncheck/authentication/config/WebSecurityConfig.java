package com.pelnenor.ncheck.authentication.config;

import com.pelnenor.ncheck.authentication.social.CustomOidcUserService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;

/**
 * The browser side: every path but /api/** and the OAuth2 token endpoints, which
 * ResourceServerConfig and AuthorizationServerConfig serve. /web/** follows the role rules of its
 * /api/** twin; the pages sign in through the /login form (with remember-me kept by
 * RememberMeTokenRepository) or through Google or QuickBooks.
 */
@Configuration
@Order(2)
public class WebSecurityConfig extends WebSecurityConfigurerAdapter {

	/**
	 * The one provider this chain's authentication manager is given, so form logins are checked by
	 * it.
	 */
	@Autowired
	private AuthenticationProvider authenticationProvider;

	/**
	 * Reloads the user named in a valid remember-me cookie.
	 */
	@Autowired
	private UserDetailsService userDetailsService;

	/**
	 * Stores and rotates the remember-me series and tokens in the database.
	 */
	@Autowired
	private RememberMeTokenRepository rememberMeTokenRepository;

	/**
	 * The registered OAuth2 clients that oauth2Login offers from the /login page.
	 */
	@Autowired
	private ClientRegistrationRepository clientRegistrationRepository;

	/**
	 * Turns the OpenID claims of a social login into the signed-in user.
	 */
	@Autowired
	private CustomOidcUserService customOidcUserService;

	/**
	 * Hands the shared provider to this chain's AuthenticationManagerBuilder in place of a default
	 * user store.
	 */
	@Override
	protected void configure(AuthenticationManagerBuilder auth) {
		auth.authenticationProvider(authenticationProvider);
	}

	/**
	 * Rules are tried top to bottom and the first match wins, so the permitAll lists must stay
	 * above the role rules and anyRequest().authenticated() must stay last. hasRole and hasAnyRole
	 * add the ROLE_ prefix, so "ADMIN" matches the authority ROLE_ADMIN. For example,
	 * /web/customer/x needs CUSTOMER or SYS_ADMIN, while a path no rule names, such as /logged_in,
	 * only needs a signed-in user. The true flag on defaultSuccessUrl sends both kinds of login to
	 * /logged_in, even when another page was first asked for.
	 */
	@Override
	protected void configure(HttpSecurity http) throws Exception {
		// @formatter:off
		http
				.requestMatcher(new NegatedRequestMatcher(new OrRequestMatcher(
						new AntPathRequestMatcher("/api/**"), new AntPathRequestMatcher("/oauth/**"))))
				.authorizeRequests()
					.antMatchers("/", "/login", "/plans", "/privacy-policy", "/terms", "/sign-up", "/sign_up",
							"/verify-email", "/sign-up-thank-you", "/forgot-password", "/welcome-to-ncheck",
							"/visit-request", "/visit-note", "/reset", "/verify_reset", "/register_password",
							"/confirm_email**", "/resource", "/resources/**", "/favicon.ico", "/file", "/error",
							"/web/public/**", "/web/signup/**", "/register_device/**").permitAll()
					.antMatchers(HttpMethod.GET, "/health").permitAll()
					.antMatchers("/css/**", "/app/**", "/config/**").permitAll()
					.antMatchers("/web/user/**" ).hasAnyRole( "USER", "ADMIN", "ADMIN_AUDITOR")
					.antMatchers("/web/visit_admin_audit/**" ).hasAnyRole( "VISITOR_ADMIN_AUDITOR", "ADMIN_AUDITOR", "GROUP_ADMIN_AUDITOR", "SYS_ADMIN_AUDITOR")
					.antMatchers("/web/visit_admin/**" ).hasAnyRole( "VISITOR_ADMIN", "ADMIN", "GROUP_ADMIN", "SYS_ADMIN", "CUSTOMER")
					.antMatchers("/web/admin_audit/**" ).hasAnyRole( "ADMIN_AUDITOR", "GROUP_ADMIN_AUDITOR", "SYS_ADMIN_AUDITOR")
					.antMatchers("/web/admin/**" ).hasAnyRole( "ADMIN", "GROUP_ADMIN", "SYS_ADMIN", "CUSTOMER")
					.antMatchers("/web/reseller/**" ).hasAnyRole( "RESELLER")
					.antMatchers("/web/customer/**" ).hasAnyRole( "CUSTOMER", "SYS_ADMIN")
					.antMatchers("/web/sys_admin_audit/**" ).hasRole( "SYS_ADMIN_AUDITOR")
					.antMatchers("/web/sys_admin/**" ).hasRole( "SYS_ADMIN")
					.antMatchers("/web/device/**" ).hasRole( "CLIENT")
					.antMatchers("/web/oauth2/**" ).hasAnyRole( "SYS_ADMIN","SYS_ADMIN_AUDITOR", "CUSTOMER","VISITOR_ADMIN","VISITOR_ADMIN_AUDITOR", "ADMIN", "ADMIN_AUDITOR","GROUP_ADMIN","GROUP_ADMIN_AUDITOR", "USER", "CLIENT", "RESELLER" )
					.anyRequest().authenticated()
				.and()
					// Devices and the public pages' scripts post without a session.
					.csrf().ignoringAntMatchers("/register_device/**", "/web/signup/**", "/web/public/**")
				.and()
					.formLogin().loginPage("/login").defaultSuccessUrl("/logged_in", true).permitAll()
				.and()
					.logout().logoutSuccessUrl("/login?logout").permitAll()
				.and()
					.rememberMe().tokenRepository(rememberMeTokenRepository).userDetailsService(userDetailsService)
				.and()
					.oauth2Login().loginPage("/login").clientRegistrationRepository(clientRegistrationRepository)
						.defaultSuccessUrl("/logged_in", true)
						.userInfoEndpoint().oidcUserService(customOidcUserService);
		// @formatter:on
	}
}
