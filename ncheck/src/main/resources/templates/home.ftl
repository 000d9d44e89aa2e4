<#ftl output_format="HTML">
<#--
  View "home" (GET / on premises when no one is signed in; the visitor build redirects instead).
  Model: data, role, signup_enabled, google, quickbook.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Welcome">
  <h1>${layout.productName()}</h1>
  <#if (data.desc)?has_content><p>${data.desc}</p></#if>
  <#if role?? && role?has_content>
    <p><a href="${layout.url("/dashboard")}">Go to your dashboard</a></p>
  <#else>
    <p><a href="${layout.url("/login")}">Sign in</a> to continue.</p>
  </#if>
  <#if ((data.applicationType)!"") == "VISITOR" || (data.components)?? && data.components?seq_contains("VISITOR")>
    <p><a href="${layout.url((data.webpages.visitorBooking)!"/web/public/template/home/html")}">Book a visit</a></p>
  </#if>
</@layout.page>
