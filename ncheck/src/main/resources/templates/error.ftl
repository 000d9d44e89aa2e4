<#ftl output_format="HTML">
<#--
  View "error": returned by the customer dashboard and control panel endpoints when the account
  may not open them. Model: data, role, name, status, error.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Error">
  <h1>Error<#if status??> ${status?is_number?then(status?c, status)}</#if></h1>
  <#if error?? && error?is_string><p class="error">${error}</p></#if>
  <#if message?? && message?is_string && message?has_content><p class="info">${message}</p></#if>
  <p><a href="${layout.url("/")}">Home</a></p>
</@layout.page>
