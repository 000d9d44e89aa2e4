<#ftl output_format="HTML">
<#--
  View "dashboard": the customer administrator's home (GET /dashboard, /controlpanel and
  /admin_home for EMP_ADMIN and VISITOR_ADMIN; GET /sysadmin_home/customer/dashboard and
  /sysadmin_home/customer/controlpanel for a system administrator, and
  /reseller_home/customer/dashboard for a reseller, when they have a customer selected).
  Model: data, role, name.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Dashboard">
  <h1>Dashboard</h1>
  <p>Signed in as <strong>${name!""}</strong><#if role?? && role?has_content> (${role})</#if>.</p>
  <ul>
    <li><a href="${layout.url("/controlpanel")}">Control panel</a></li>
    <#if ((role!"") == "SYSADMIN")>
      <li><a href="${layout.url("/sysadmin_home")}">Back to system administration</a></li>
    <#elseif ((role!"") == "RESELLER")>
      <li><a href="${layout.url("/reseller_home")}">Back to reseller home</a></li>
    </#if>
  </ul>
</@layout.page>
