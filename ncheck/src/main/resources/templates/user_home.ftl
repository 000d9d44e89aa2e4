<#ftl output_format="HTML">
<#--
  View "user_home": an employee's home (GET /user_home for the USER role). Model: data, role, name.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Home">
  <h1>Welcome<#if name?? && name?has_content>, ${name}</#if></h1>
  <p>You are signed in<#if role?? && role?has_content> as ${role}</#if>.</p>
</@layout.page>
