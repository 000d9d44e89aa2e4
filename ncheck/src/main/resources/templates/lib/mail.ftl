<#ftl output_format="HTML">
<#--
  Frame of the HTML mails built from FreeMarker templates. Import with
  <#import "/lib/mail.ftl" as mail>. "data" (AppData) is there only where the caller filled the
  model through TemplateDataService.setResellerDataToEmailWith...; without it the frame names no
  product.
-->
<#macro frame title="">
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${title}</title></head>
<body style="font-family: sans-serif; color: #222;">
<#nested>
<p style="font-size: 0.85em; color: #555;">
  <#if (data.productName)?has_content>${data.productName}<#if (data.company)?has_content> &middot; ${data.company}</#if><br></#if>
  <#if (data.supportEmail)?has_content>Support: <a href="mailto:${data.supportEmail}">${data.supportEmail}</a><br></#if>
  This is an automatically generated message.
</p>
</body>
</html>
</#macro>

<#-- A number without grouping, or the value as it is when it is not a number. -->
<#function plain value>
  <#return value?is_number?then(value?c, value?string)>
</#function>
