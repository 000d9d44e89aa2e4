<#ftl output_format="HTML">
<#--
  View "error-404": a page this deployment does not offer (for example sign-up on premises, or the
  visitor pages in the attendance build). Model: data, role.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Page not found">
  <h1>Page not found</h1>
  <p>The page you asked for is not available here.</p>
  <p><a href="${layout.url("/")}">Home</a></p>
</@layout.page>
