<#ftl output_format="HTML">
<#--
  View "authorize" (the view controller for /oauth/confirm_access): the OAuth2 approval page.
  The pending AuthorizationRequest is the session attribute "authorizationRequest"; the answer
  goes to POST /oauth/authorize as user_oauth_approval and one scope.<name> per scope.
-->
<#import "/lib/layout.ftl" as layout>
<#assign authRequest = (Session.authorizationRequest)!(authorizationRequest)!"">
<@layout.page title="Authorize">
  <h1>Authorize access</h1>
  <#if authRequest?has_content>
    <p>The application <strong>${authRequest.clientId!""}</strong> asks to access your account.</p>
  </#if>
  <form method="post" action="${layout.url("/oauth/authorize")}">
    <@layout.csrf/>
    <input type="hidden" name="user_oauth_approval" value="true">
    <#if authRequest?has_content && authRequest.scope??>
      <#list authRequest.scope as scope>
        <input type="hidden" name="scope.${scope}" value="true">
        <p>Scope: ${scope}</p>
      </#list>
    </#if>
    <p><button type="submit">Allow</button></p>
  </form>
  <form method="post" action="${layout.url("/oauth/authorize")}">
    <@layout.csrf/>
    <input type="hidden" name="user_oauth_approval" value="false">
    <p><button type="submit">Deny</button></p>
  </form>
</@layout.page>
