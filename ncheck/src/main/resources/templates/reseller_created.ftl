<#ftl output_format="HTML">
<#--
  Mail "New account created" / "Account added as Reseller" (ResellerServiceBean).
  Model: data, today, utils (from setResellerDataToEmailWithReseller), email, name, password
  (null when the account already existed), date.
-->
<#import "/lib/mail.ftl" as mail>
<@mail.frame title="Reseller account">
  <p>Hello ${name!""},</p>
  <#if password?? && password?has_content>
    <p>A reseller account has been created for you<#if (data.productName)?has_content> in ${data.productName}</#if>.</p>
    <p>Username: <strong>${email!""}</strong><br>
       Password: <strong>${password}</strong></p>
    <p>Please sign in and change the password.</p>
  <#else>
    <p>Your account <strong>${email!""}</strong> has been made a reseller account. Sign in with your
       existing password.</p>
  </#if>
  <#if (data.webURL)?has_content><p><a href="${data.webURL}/login">${data.webURL}/login</a></p></#if>
  <p style="color: #555;">${date!""}</p>
</@mail.frame>
