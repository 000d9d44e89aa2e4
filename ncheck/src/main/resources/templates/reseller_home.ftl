<#ftl output_format="HTML">
<#--
  View "reseller_home": a reseller's home (GET /reseller_home, cloud deployments).
  Model: data, role, name.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Reseller">
  <h1>Reseller home</h1>
  <p>Signed in as <strong>${name!""}</strong><#if role?? && role?has_content> (${role})</#if>.</p>
  <ul>
    <li><a href="${layout.url("/reseller_home/customer/dashboard")}">Dashboard of the selected customer</a></li>
  </ul>
</@layout.page>
