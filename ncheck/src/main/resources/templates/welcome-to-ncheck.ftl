<#ftl output_format="HTML">
<#--
  View "welcome-to-ncheck" (the "welcome" page name of WebPages; GET /welcome-to-ncheck currently
  answers with the sign-up-thank-you view instead). Model: data, role.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Welcome">
  <h1>Welcome to ${layout.productName()}</h1>
  <p>Your account is ready.</p>
  <#if role?? && role?has_content>
    <p><a href="${layout.url("/dashboard")}">Open your dashboard</a></p>
  <#else>
    <p><a href="${layout.url("/login")}">Sign in</a></p>
  </#if>
</@layout.page>
