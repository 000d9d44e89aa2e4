<#ftl output_format="HTML">
<#--
  View "error-simple" (ErrorRequestsController, for every request that ends in /error).
  Model: data, provider, value (status code), phrase (reason phrase), url (the request URI).
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title=(phrase!"Error")>
  <h1><#if value??>${value?is_number?then(value?c, value)} </#if>${phrase!"Error"}</h1>
  <#if url?? && url?has_content><p class="info">${url}</p></#if>
  <p><a href="${layout.url("/")}">Home</a></p>
</@layout.page>
