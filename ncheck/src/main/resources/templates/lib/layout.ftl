<#ftl output_format="HTML">
<#--
  Shared page frame of the web views. Import with <#import "/lib/layout.ftl" as layout>.
  Reads only what every view has: "data" (the reseller's AppData, set by
  TemplateDataService.setResellerDataToView and ResourceUrlAdvice), "role" and "name" where the
  controller adds them, "rc" (the RequestContext) and "_csrf" (the request attribute Spring
  Security sets when CSRF protection is on).
-->

<#-- A path inside this application, prefixed with the servlet context path. -->
<#function url path>
  <#return ((rc.contextPath)!"") + path>
</#function>

<#-- The hidden CSRF field for forms that post, when CSRF protection is on. -->
<#macro csrf>
  <#if _csrf??><input type="hidden" name="${_csrf.parameterName}" value="${_csrf.token}"></#if>
</#macro>

<#-- Product name to show: the reseller's product name, else its company. -->
<#function productName>
  <#return (data.productName)!(data.company)!"">
</#function>

<#macro page title="">
<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <meta name="viewport" content="width=device-width, initial-scale=1">
  <title><#if title?has_content>${title} - </#if>${productName()}</title>
  <#if _csrf??>
  <meta name="_csrf" content="${_csrf.token}">
  <meta name="_csrf_header" content="${_csrf.headerName}">
  </#if>
  <link rel="icon" href="${url("/favicon.ico")}">
  <style>
    body { font-family: sans-serif; margin: 0; color: #222; }
    header, footer { padding: 0.8em 1.5em; background: #f2f2f2; }
    header img { height: 32px; vertical-align: middle; }
    header nav { float: right; }
    header nav a, header nav form { margin-left: 1em; display: inline; }
    main { padding: 1.5em; max-width: 48em; }
    form p label { display: inline-block; min-width: 10em; }
    .error { color: #b00020; }
    .info { color: #555; }
    .success { color: #1b5e20; }
    footer { font-size: 0.85em; color: #555; }
  </style>
</head>
<body>
<header>
  <a href="${url("/")}"><img src="${url("/file?file=THUMBNAIL")}" alt=""> ${productName()}</a>
  <nav>
    <#if role?? && role?has_content>
      <#if name??><span>${name}</span></#if>
      <a href="${url("/dashboard")}">Dashboard</a>
      <form method="post" action="${url("/logout")}"><@csrf/><button type="submit">Sign out</button></form>
    <#else>
      <a href="${url("/login")}">Sign in</a>
      <#if (signup_enabled!false) && ((data.standaloneMode)!"") != "true"><a href="${url("/sign-up")}">Sign up</a></#if>
    </#if>
  </nav>
</header>
<main>
<#nested>
</main>
<footer>
  <img src="${url("/file?file=FOOTER_THUMBNAIL")}" alt="" height="24">
  &copy; ${(data.copyrightYear)!""} ${(data.company)!""}
  <#if (data.version)?has_content> &middot; Version ${data.version}</#if>
  <#if (data.supportEmail)?has_content> &middot; <a href="mailto:${data.supportEmail}">${data.supportEmail}</a></#if>
  &middot; <a href="${url("/privacy-policy")}">Privacy policy</a>
  &middot; <a href="${url("/terms")}">Terms</a>
</footer>
</body>
</html>
</#macro>

<#-- The messages a controller may leave in the model (error, info, success and the like). -->
<#macro messages>
  <#if error?? && error?is_string && error?has_content><p class="error">${error}</p></#if>
  <#if captcha_error?? && captcha_error?has_content><p class="error">${captcha_error}</p></#if>
  <#if reset_error?? && reset_error?has_content><p class="error">${reset_error}</p></#if>
  <#if email_not_found?? && email_not_found?has_content><p class="error">${email_not_found}</p></#if>
  <#if success?? && success?is_string && success?has_content><p class="success">${success}</p></#if>
  <#if info?? && info?is_string && info?has_content><p class="info">${info}</p></#if>
</#macro>
