<#ftl output_format="HTML">
<#--
  Mail "New account created" (OAuth2UserServiceBean, a new account for a customer).
  Model: company, personName, email, password, date.
-->
<#import "/lib/mail.ftl" as mail>
<@mail.frame title="New account created">
  <p>Hello ${personName!""},</p>
  <p>An account has been created for you<#if company?has_content> at ${company}</#if>.</p>
  <p>Username: <strong>${email!""}</strong><br>
     Password: <strong>${password!""}</strong></p>
  <p>Please sign in and change the password.</p>
  <p style="color: #555;">${date!""}</p>
</@mail.frame>
