<#ftl output_format="HTML">
<#--
  View "plans" (GET /plans, cloud deployments). Model: data, role.
  A plan is chosen on the sign-up page by its code: /sign-up?plan=CODE (and &promo=CODE).
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Plans">
  <h1>Plans</h1>
  <p>Every account starts on the free plan. Paid plans raise the number of users and add
    features; prices are in ${(data.currency)!"€"} per month.</p>
  <p><a href="${layout.url("/sign-up")}">Sign up for the free plan</a></p>
  <#if (data.infoEmail)?has_content>
    <p>Questions about plans: <a href="mailto:${data.infoEmail}">${data.infoEmail}</a></p>
  </#if>
</@layout.page>
