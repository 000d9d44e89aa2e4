<#ftl output_format="HTML">
<#--
  View "terms" (GET /terms). Model: data, role.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Terms of use">
  <h1>Terms of use</h1>
  <p>${layout.productName()} is provided by ${(data.company)!"its owner"} to the organisations
    that hold an account. Each account holder is responsible for the people it enrols and for
    having their consent where the law requires it.</p>
  <p>Accounts must not be shared, and the service must not be used to store data it was not
    made for.</p>
  <#if (data.supportEmail)?has_content>
    <p>Contact: <a href="mailto:${data.supportEmail}">${data.supportEmail}</a></p>
  </#if>
</@layout.page>
