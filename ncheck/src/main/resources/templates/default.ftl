<#ftl output_format="HTML">
<#--
  View "default": the page for a signed-in account whose role has no home of its own (GET
  /controlpanel, /admin_home and /logged_in fall back to it). Model: data, role, name.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Signed in">
  <h1>Signed in</h1>
  <p><#if name?? && name?has_content>${name}, y<#else>Y</#if>our account has no page for the role
    <#if role?? && role?has_content>${role}<#else>in use</#if>.</p>
  <p><a href="${layout.url("/login")}">Sign in with another account</a></p>
</@layout.page>
