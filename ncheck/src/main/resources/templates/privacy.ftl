<#ftl output_format="HTML">
<#--
  View "privacy" (GET /privacy-policy). Model: data, role.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Privacy policy">
  <h1>Privacy policy</h1>
  <p>${(data.company)!"We"} process the personal data stored in ${layout.productName()} (names,
    contact details, attendance and visit records and biometric templates) only to provide the
    service to the organisation that holds the account.</p>
  <p>Data is kept for as long as that organisation keeps it in its account, and is not passed to
    third parties except where the law requires it.</p>
  <#if (data.supportEmail)?has_content>
    <p>Questions about your data: <a href="mailto:${data.supportEmail}">${data.supportEmail}</a></p>
  </#if>
</@layout.page>
