package com.pelnenor.ncheck.authentication.config;

import java.util.Arrays;
import java.util.Collection;

import org.aopalliance.intercept.MethodInvocation;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.AccessDecisionManager;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.hierarchicalroles.RoleHierarchy;
import org.springframework.security.access.hierarchicalroles.RoleHierarchyImpl;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.access.vote.AuthenticatedVoter;
import org.springframework.security.access.vote.RoleHierarchyVoter;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration;
import org.springframework.security.core.Authentication;
import org.springframework.util.ClassUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Enforces the @Secured roles of the controllers. The URL rules of ResourceServerConfig let
 * several roles into one controller (a customer, group or system administrator into /api/admin,
 * a system administrator into /api/customer), and an admin controller extends its auditor
 * controller; the role hierarchy gives each such role the roles those controllers name.
 */
@Configuration
@EnableGlobalMethodSecurity(securedEnabled = true)
public class MethodSecurityConfig extends GlobalMethodSecurityConfiguration {

	@Bean
	public static RoleHierarchy roleHierarchy() {
		RoleHierarchyImpl roleHierarchy = new RoleHierarchyImpl();
		roleHierarchy.setHierarchy(String.join("\n",
				"ROLE_SYS_ADMIN > ROLE_CUSTOMER",
				"ROLE_SYS_ADMIN > ROLE_SYS_ADMIN_AUDITOR",
				"ROLE_CUSTOMER > ROLE_ADMIN",
				"ROLE_GROUP_ADMIN > ROLE_ADMIN",
				"ROLE_ADMIN > ROLE_ADMIN_AUDITOR",
				"ROLE_SYS_ADMIN_AUDITOR > ROLE_ADMIN_AUDITOR",
				"ROLE_VISITOR_ADMIN > ROLE_VISITOR_ADMIN_AUDITOR"));
		return roleHierarchy;
	}

	@Override
	protected AccessDecisionManager accessDecisionManager() {
		return new AffirmativeBased(Arrays.asList(new RoleHierarchyVoter(roleHierarchy()), new AuthenticatedVoter(),
				new DelegatedCallVoter()));
	}

	/**
	 * The roles are checked where a request enters its controller. A controller that the request's
	 * handler calls in turn (UserController on to VisitorAdminController, that one on to
	 * AdminController) is let through, as the caller was already let in.
	 */
	private static class DelegatedCallVoter implements AccessDecisionVoter<MethodInvocation> {

		@Override
		public int vote(Authentication authentication, MethodInvocation invocation, Collection<ConfigAttribute> attributes) {
			RequestAttributes request = RequestContextHolder.getRequestAttributes();
			Object handler = request == null ? null
					: request.getAttribute(HandlerMapping.BEST_MATCHING_HANDLER_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
			return handler instanceof HandlerMethod && invocation.getThis() != null
					&& ClassUtils.getUserClass(((HandlerMethod) handler).getBeanType()) != ClassUtils.getUserClass(invocation.getThis())
					? ACCESS_GRANTED : ACCESS_ABSTAIN;
		}

		@Override
		public boolean supports(ConfigAttribute attribute) {
			return true;
		}

		@Override
		public boolean supports(Class<?> clazz) {
			return MethodInvocation.class.isAssignableFrom(clazz);
		}
	}
}
