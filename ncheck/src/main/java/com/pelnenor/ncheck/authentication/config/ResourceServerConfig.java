/*
 * Configures the OAuth2 resource server's HTTP security: it lists the paths open to everyone, the
 * roles each /api path needs, and makes those role checks follow the role hierarchy from
 * MethodSecurityConfig. Spring calls both configure methods when it builds the resource server's
 * filter chain. The ResourceServerSecurityConfigurer variant installs the expression handler that
 * evaluates the hasRole and hasAnyRole rules set in the HttpSecurity variant.
 */
package com.pelnenor.ncheck.authentication.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.ExpressionUrlAuthorizationConfigurer;
import org.springframework.security.oauth2.config.annotation.web.configuration.EnableResourceServer;
import org.springframework.security.oauth2.config.annotation.web.configuration.ResourceServerConfigurerAdapter;
import org.springframework.security.oauth2.config.annotation.web.configurers.ResourceServerSecurityConfigurer;
import org.springframework.security.oauth2.provider.expression.OAuth2WebSecurityExpressionHandler;

@Configuration
@EnableResourceServer
public class ResourceServerConfig extends ResourceServerConfigurerAdapter {

	// The /api rules use the role hierarchy as the /web rules and @Secured do.
	@Override
	public void configure(ResourceServerSecurityConfigurer resources) {
		OAuth2WebSecurityExpressionHandler expressionHandler = new OAuth2WebSecurityExpressionHandler();
		// Without this call, a role would satisfy only rules that name it directly, and a role
		// that the hierarchy places above another would not inherit its access.
		expressionHandler.setRoleHierarchy(MethodSecurityConfig.roleHierarchy());
		// This replaces the resource server's default expression handler, so every URL rule below
		// is checked through this one.
		resources.expressionHandler(expressionHandler);
	}

	@Override
	public void configure(HttpSecurity http) throws Exception {
		// @formatter:off
		http
				.authorizeRequests()
					.antMatchers("/register_device/**", "/web/signup/**", "/api/public/**" ).permitAll()
				.and()
					.authorizeRequests()
						.antMatchers("/api/paypal/**").permitAll()						
				.and()
					.authorizeRequests()
					.antMatchers("/api/alipay/**").permitAll()					
				.and()
					.authorizeRequests()
						.antMatchers("/confirm_email**").permitAll()
				.and()
					.authorizeRequests()
						.antMatchers(HttpMethod.GET, "/health" ).permitAll()		
				.and()
					.authorizeRequests()
						.antMatchers("/api/user/**" ).hasAnyRole( "USER", "ADMIN", "ADMIN_AUDITOR")		
						.antMatchers("/api/visit_admin_audit/**" ).hasAnyRole( "VISITOR_ADMIN_AUDITOR", "ADMIN_AUDITOR", "GROUP_ADMIN_AUDITOR", "SYS_ADMIN_AUDITOR")
						.antMatchers("/api/visit_admin/**" ).hasAnyRole( "VISITOR_ADMIN", "ADMIN", "GROUP_ADMIN", "SYS_ADMIN", "CUSTOMER")
						.antMatchers("/api/admin_audit/**" ).hasAnyRole( "ADMIN_AUDITOR", "GROUP_ADMIN_AUDITOR", "SYS_ADMIN_AUDITOR")			
						.antMatchers("/api/admin/**" ).hasAnyRole( "ADMIN", "GROUP_ADMIN", "SYS_ADMIN", "CUSTOMER")	
						.antMatchers("/api/admin_audit/quickbook/**" ).hasRole( "QUICKBOOK")
						.antMatchers("/api/admin/quickbook/**" ).hasRole( "QUICKBOOK")
						.antMatchers("/api/reseller/**" ).hasAnyRole( "RESELLER")
						.antMatchers("/api/customer/**" ).hasAnyRole( "CUSTOMER", "SYS_ADMIN")
						.antMatchers("/api/sys_admin_audit/**" ).hasRole( "SYS_ADMIN_AUDITOR")
						.antMatchers("/api/sys_admin/**" ).hasRole( "SYS_ADMIN")
						.antMatchers(HttpMethod.POST, "/api/device/v5").hasAnyRole("REGISTERCLIENT", "CLIENT")		
						.antMatchers("/api/device/**" ).hasRole( "CLIENT")
						.antMatchers(HttpMethod.POST, "/api/ncheck/**" ).hasAnyRole( "THIRD_PARTY_ADMIN_CLIENT")					
						.antMatchers(HttpMethod.DELETE, "/api/ncheck/**" ).hasAnyRole( "THIRD_PARTY_ADMIN_CLIENT")					
						.antMatchers(HttpMethod.GET, "/api/ncheck/**" ).hasAnyRole( "THIRD_PARTY_AUDITOR_CLIENT", "THIRD_PARTY_ADMIN_CLIENT")	
						.antMatchers("/api/me" ).hasAnyRole( "ADMIN", "USER", "CLIENT" )	
						.antMatchers( "/api/oauth2/**" ).hasAnyRole( "SYS_ADMIN","SYS_ADMIN_AUDITOR", "CUSTOMER","VISITOR_ADMIN","VISITOR_ADMIN_AUDITOR", "ADMIN", "ADMIN_AUDITOR","GROUP_ADMIN","GROUP_ADMIN_AUDITOR", "USER", "CLIENT", "RESELLER" )	
				.anyRequest().authenticated()
				;
		// @formatter:on
	}
}
