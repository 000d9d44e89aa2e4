<#ftl output_format="HTML">
<#--
  View "sysadmin_home": the system administrator's home (GET /sysadmin_home, cloud deployments).
  Model: data, role, name.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="System administration">
  <h1>System administration</h1>
  <p>Signed in as <strong>${name!""}</strong><#if role?? && role?has_content> (${role})</#if>.</p>
  <ul>
    <li><a href="${layout.url("/sysadmin_home/customer/dashboard")}">Dashboard of the selected customer</a></li>
    <li><a href="${layout.url("/sysadmin_home/customer/controlpanel")}">Control panel of the selected customer</a></li>
  </ul>
</@layout.page>
