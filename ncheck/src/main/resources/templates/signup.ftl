<#ftl output_format="HTML">
<#--
  View "signup" (GET /sign-up and /sign_up, cloud deployments of the default reseller).
  Model: data, role, google, quickbook, plan (the Plan named by ?plan=), promo (the PlanPromotion
  named by ?promo=). The form is sent as a JSON SignupCustomer to POST /web/signup/create, with
  the captcha answer in the query parameter captcha_response.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Sign up">
  <h1>Create an account</h1>
  <#if plan??>
    <p>Plan: <strong>${plan.name!plan.code!""}</strong><#if plan.description?has_content> - ${plan.description}</#if></p>
  </#if>
  <#if promo??>
    <p>Promotion: <strong>${promo.title!promo.promotionCode!""}</strong><#if promo.description?has_content> - ${promo.description}</#if></p>
  </#if>
  <p id="signup-message" class="error"></p>
  <form id="signup-form" method="post" action="${layout.url("/web/signup/create")}">
    <input type="hidden" name="planCode" value="${(plan.code)!""}">
    <input type="hidden" name="promotionCode" value="${(promo.promotionCode)!""}">
    <input type="hidden" name="signupVerification" value="LOCAL">
    <input type="hidden" name="captcha_response" value="">
    <p><label for="name">Your name</label> <input type="text" id="name" name="name" required></p>
    <p><label for="company">Company</label> <input type="text" id="company" name="company"></p>
    <p><label for="email">Email</label> <input type="email" id="email" name="email" required></p>
    <p><label for="comment">Comment</label> <textarea id="comment" name="comment"></textarea></p>
    <p>By signing up you accept the <a href="${layout.url("/terms")}">terms</a> and the
      <a href="${layout.url("/privacy-policy")}">privacy policy</a>.</p>
    <p><button type="submit">Sign up</button></p>
  </form>
  <#if google!false>
    <p><a href="${layout.url("/oauth2/authorization/google")}">Sign up with Google</a></p>
  </#if>
  <#if quickbook!false>
    <p><a href="${layout.url("/oauth2/authorization/quickbook")}">Sign up with QuickBooks</a></p>
  </#if>
  <script>
    document.getElementById('signup-form').addEventListener('submit', function (event) {
      event.preventDefault();
      var form = event.target;
      var body = {};
      ['name', 'company', 'email', 'comment', 'planCode', 'promotionCode', 'signupVerification']
        .forEach(function (field) {
          var value = form.elements[field].value;
          if (value !== '') { body[field] = value; }
        });
      var headers = { 'Content-Type': 'application/json' };
      var csrf = document.querySelector('meta[name="_csrf"]');
      if (csrf) { headers[document.querySelector('meta[name="_csrf_header"]').content] = csrf.content; }
      var message = document.getElementById('signup-message');
      fetch(form.action + '?captcha_response=' + encodeURIComponent(form.elements['captcha_response'].value), {
        method: 'POST', headers: headers, body: JSON.stringify(body), credentials: 'same-origin'
      }).then(function (response) { return response.json(); })
        .then(function (result) {
          if (result.statusCode === 'SUCCESS') {
            window.location.href = '${layout.url("/sign-up-thank-you")?js_string?no_esc}';
          } else {
            message.textContent = result.statusDescription || 'Sign up failed.';
          }
        })
        .catch(function () { message.textContent = 'Sign up failed.'; });
    });
  </script>
</@layout.page>
