<#ftl output_format="HTML">
<#--
  View "login" (GET /login; also the answer of POST /register_password when the account is not
  found, with "error" and "info"). Model: data, signup_enabled, google, quickbook, error, info.
  Posts to Spring Security's form login at /login (username, password, remember-me).
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title=(data.loginTitle)!"Sign in">
  <h1>${(data.loginTitle)!"Sign in"}</h1>
  <#if RequestParameters?? && RequestParameters.error??>
    <p class="error">Invalid username or password.</p>
  </#if>
  <#if RequestParameters?? && RequestParameters.logout??>
    <p class="info">You have been signed out.</p>
  </#if>
  <@layout.messages/>
  <form method="post" action="${layout.url("/login")}">
    <@layout.csrf/>
    <p><label for="username">Email or username</label>
      <input type="text" id="username" name="username" autocomplete="username" required autofocus></p>
    <p><label for="password">Password</label>
      <input type="password" id="password" name="password" autocomplete="current-password" required></p>
    <p><label><input type="checkbox" name="remember-me"> Remember me</label></p>
    <p><button type="submit">Sign in</button></p>
  </form>
  <p><a href="${layout.url("/forgot-password")}">Forgot your password?</a></p>
  <#if google!false>
    <p><a href="${layout.url("/oauth2/authorization/google")}">Sign in with Google</a></p>
  </#if>
  <#if quickbook!false>
    <p><a href="${layout.url("/oauth2/authorization/quickbook")}">Sign in with QuickBooks</a></p>
  </#if>
  <#if (signup_enabled!false) && ((data.standaloneMode)!"") != "true">
    <p>No account yet? <a href="${layout.url("/sign-up")}">Sign up</a></p>
  </#if>
</@layout.page>
