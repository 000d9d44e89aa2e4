<#ftl output_format="HTML">
<#--
  Mail "Account added to a customer" (OAuth2UserServiceBean, an existing account given access to a
  customer). Model: company, personName, email, date.
-->
<#import "/lib/mail.ftl" as mail>
<@mail.frame title="Account added to a customer">
  <p>Hello ${personName!""},</p>
  <p>Your account <strong>${email!""}</strong> now has access to <strong>${company!""}</strong>.
     Sign in with your existing password.</p>
  <p style="color: #555;">${date!""}</p>
</@mail.frame>
