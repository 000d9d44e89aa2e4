<#ftl output_format="HTML">
<#--
  View "report_subscription_status" (the "reportSubStatus" page name; GET
  /confirm_email?system_id=...&email=...&hash=..., the link of the scheduled report approval mail,
  cloud deployments). Model: data, role, updated (true when the address was confirmed).
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Report subscription">
  <h1>Report subscription</h1>
  <#if updated!false>
    <p class="success">Your email address is confirmed. You will receive the scheduled reports.</p>
  <#else>
    <p class="error">We could not confirm your email address. The link may be wrong or out of date.</p>
  </#if>
</@layout.page>
