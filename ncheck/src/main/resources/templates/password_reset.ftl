<#ftl output_format="HTML">
<#--
  View "password_reset": every step of the password reset.
  - POST /reset (email, gRecaptchaResponse): "resetuser" when the mail was sent; otherwise
    "captcha_error", "reset_error" or "email_not_found", each with "info".
  - GET /verify_reset?verificationCode=...: "registerpassword" (the ResetOAuth2User) when the code
    is valid, which shows the new password form; otherwise "resetuser" with "error" and "info".
    With &submit=resend the mail is sent again ("resetuser", "error", "info").
  - POST /register_password (email, verificationCode, password of at least 6 characters):
    "success" and "info".
  Model also: data.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Reset password">
  <h1>Reset your password</h1>
  <@layout.messages/>
  <#if registerpassword??>
    <form method="post" action="${layout.url("/register_password")}"
          onsubmit="if (this.password.value !== this.confirm.value) { alert('The passwords do not match.'); return false; }">
      <@layout.csrf/>
      <input type="hidden" name="email" value="${registerpassword.email!""}">
      <input type="hidden" name="verificationCode" value="${registerpassword.verificationCode!""}">
      <p>Account: <strong>${registerpassword.email!""}</strong></p>
      <p><label for="password">New password</label>
        <input type="password" id="password" name="password" minlength="6" required autocomplete="new-password"></p>
      <p><label for="confirm">Repeat the password</label>
        <input type="password" id="confirm" name="confirm" minlength="6" required autocomplete="new-password"></p>
      <p><button type="submit">Save password</button></p>
    </form>
  <#elseif success??>
    <p><a href="${layout.url("/login")}">Sign in</a></p>
  <#elseif resetuser?? && !(error??) >
    <p>We have sent a link to reset your password to <strong>${resetuser.email!""}</strong>.
      Please check your email.</p>
  <#else>
    <#if resetuser?? && (resetuser.verificationCode)?has_content>
      <p><a href="${layout.url("/verify_reset")}?verificationCode=${resetuser.verificationCode?url("UTF-8")}&amp;submit=resend">Send the reset link again</a></p>
    </#if>
    <form method="post" action="${layout.url("/reset")}">
      <@layout.csrf/>
      <p><label for="email">Email</label> <input type="email" id="email" name="email" required></p>
      <input type="hidden" name="gRecaptchaResponse" value="">
      <p><button type="submit">Send reset link</button></p>
    </form>
  </#if>
  <p><a href="${layout.url("/login")}">Back to sign in</a></p>
</@layout.page>
