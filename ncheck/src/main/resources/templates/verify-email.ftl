<#ftl output_format="HTML">
<#--
  View "verify-email" (GET /verify-email, cloud deployments of the default reseller). Model: data,
  role. The sign-up verification mail links here with ?code=...&email=...; the page sends them as
  a JSON SignupCustomer ({"email", "verificationcode"}) to POST /web/signup/verify, and asks for
  the mail again with POST /web/signup/verify?action=resend.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Verify your email">
  <h1>Verify your email address</h1>
  <p id="verify-message" class="info"></p>
  <form id="verify-form" method="post" action="${layout.url("/web/signup/verify")}">
    <p><label for="email">Email</label> <input type="email" id="email" name="email" required></p>
    <p><label for="verificationcode">Verification code</label>
      <input type="text" id="verificationcode" name="verificationcode"></p>
    <p><button type="submit">Verify</button>
      <button type="button" id="resend">Send the verification mail again</button></p>
  </form>
  <p id="verify-done" hidden><a href="${layout.url("/login")}">Sign in</a> with your email address and the
    password from the verification mail.</p>
  <script>
    (function () {
      var form = document.getElementById('verify-form');
      var message = document.getElementById('verify-message');
      var query = new URLSearchParams(window.location.search);
      form.elements['email'].value = query.get('email') || '';
      form.elements['verificationcode'].value = query.get('code') || '';

      function send(action, body) {
        var headers = { 'Content-Type': 'application/json' };
        var csrf = document.querySelector('meta[name="_csrf"]');
        if (csrf) { headers[document.querySelector('meta[name="_csrf_header"]').content] = csrf.content; }
        return fetch(form.action + (action ? '?action=' + action : ''), {
          method: 'POST', headers: headers, body: JSON.stringify(body), credentials: 'same-origin'
        }).then(function (response) { return response.json(); });
      }

      function verify() {
        send(null, { email: form.elements['email'].value, verificationcode: form.elements['verificationcode'].value })
          .then(function (result) {
            message.textContent = result.statusDescription || '';
            if (result.statusCode === 'SUCCESS') {
              form.hidden = true;
              document.getElementById('verify-done').hidden = false;
            }
          })
          .catch(function () { message.textContent = 'Verification failed.'; });
      }

      form.addEventListener('submit', function (event) { event.preventDefault(); verify(); });
      document.getElementById('resend').addEventListener('click', function () {
        send('resend', { email: form.elements['email'].value })
          .then(function (result) { message.textContent = result.statusDescription || ''; })
          .catch(function () { message.textContent = 'Could not send the mail again.'; });
      });
      if (form.elements['email'].value && form.elements['verificationcode'].value) { verify(); }
    })();
  </script>
</@layout.page>
