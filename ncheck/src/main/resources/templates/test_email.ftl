<#ftl output_format="HTML">
<#--
  Test mail (SysAdminController GET /system_settings/send_test_mail, types TEST and SIGNUP).
  Model: data, today, utils (from setResellerDataToEmailWithSysAdmin), server.
-->
<#import "/lib/mail.ftl" as mail>
<@mail.frame title="Test mail">
  <p>This is a test mail<#if (data.productName)?has_content> from ${data.productName}</#if>.</p>
  <p>Sent by server <strong>${server!""}</strong><#if today??> on ${today?datetime}</#if>.</p>
  <p>If you can read this, outgoing mail works.</p>
</@mail.frame>
