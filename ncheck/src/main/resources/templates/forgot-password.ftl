<#ftl output_format="HTML">
<#--
  View "forgot-password" (GET /forgot-password). Model: data.
  Posts a ResetPasswordRequest (email, gRecaptchaResponse) to POST /reset; the captcha answer is
  checked only outside standalone deployments.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Forgot password">
  <h1>Forgot your password?</h1>
  <p>Enter the email address of your account. We will send you a link to set a new password.</p>
  <form method="post" action="${layout.url("/reset")}">
    <@layout.csrf/>
    <p><label for="email">Email</label> <input type="email" id="email" name="email" required autofocus></p>
    <input type="hidden" name="gRecaptchaResponse" value="">
    <p><button type="submit">Send reset link</button></p>
  </form>
  <p><a href="${layout.url("/login")}">Back to sign in</a></p>
</@layout.page>
