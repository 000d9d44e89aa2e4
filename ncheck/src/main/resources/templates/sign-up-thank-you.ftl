<#ftl output_format="HTML">
<#--
  View "sign-up-thank-you" (GET /sign-up-thank-you and GET /welcome-to-ncheck, cloud deployments
  of the default reseller). Model: data, role, authType (the AuthenticationProvider of a signed-in
  account: LOCAL, GOOGLE or QUICKBOOK; absent when no one is signed in).
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Thank you">
  <h1>Thank you for signing up</h1>
  <#if authType?? && authType?string != "LOCAL">
    <p>Your account is linked to your ${authType?string?lower_case?cap_first} sign-in.
      <a href="${layout.url("/dashboard")}">Continue to your dashboard</a>.</p>
  <#else>
    <p>We have sent you an email with a link to verify your address and your first password.
      Follow the link to activate the account, then <a href="${layout.url("/login")}">sign in</a>.</p>
    <p>No mail? <a href="${layout.url("/verify-email")}">Ask for it again</a>.</p>
  </#if>
</@layout.page>
