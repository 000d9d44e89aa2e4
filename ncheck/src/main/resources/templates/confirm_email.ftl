<#ftl output_format="HTML">
<#--
  View "confirm_email" (the "confirmEmail" page name; the view controller for /confirm_email names
  it, while CommonController answers /confirm_email with report_subscription_status).
  Model: data, role, updated.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Confirm email">
  <h1>Confirm your email address</h1>
  <#if updated!false>
    <p class="success">Your email address is confirmed.</p>
  <#else>
    <p class="error">We could not confirm your email address. The link may be wrong or out of date.</p>
  </#if>
</@layout.page>
