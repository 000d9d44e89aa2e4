<#ftl output_format="HTML">
<#--
  View "cloud/ncheck/templates/home": the home page of the default reseller ("ncheck") that
  GET / returns in cloud deployments when no one is signed in. Model: data, role,
  signup_enabled, google, quickbook.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Welcome">
  <h1>${layout.productName()}</h1>
  <#if (data.desc)?has_content><p>${data.desc}</p></#if>
  <p><a href="${layout.url("/login")}">Sign in</a></p>
  <#if signup_enabled!false>
    <p>New here? <a href="${layout.url("/sign-up")}">Create an account</a>
      or see the <a href="${layout.url("/plans")}">plans</a>.</p>
  </#if>
</@layout.page>
