<#ftl output_format="HTML">
<#--
  View "visit_requests_new" (the "visitRequest" page name; GET /visit-request, standalone visitor
  deployments). Model: data, role.
  Lists the bookable visit schedules from GET /web/public/visit_job and sends a JSON
  VisitRequestView to POST /web/public/visit_request. The customer is the one of the
  "customer_code" cookie that GET / sets (or of the signed-in account).
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Request a visit">
  <h1>Request a visit</h1>
  <p id="visit-message" class="info"></p>
  <form id="visit-form" method="post" action="${layout.url("/web/public/visit_request")}">
    <p><label for="slot">Visit</label> <select id="slot" name="slot" required></select></p>
    <p><label for="firstName">First name</label> <input type="text" id="firstName" name="firstName" required></p>
    <p><label for="lastName">Last name</label> <input type="text" id="lastName" name="lastName"></p>
    <p><label for="email">Email</label> <input type="email" id="email" name="email"></p>
    <p><label for="primaryTelephone">Telephone</label> <input type="tel" id="primaryTelephone" name="primaryTelephone"></p>
    <p><button type="submit">Send request</button></p>
  </form>
  <p><a href="${layout.url((data.webpages.visitorBooking)!"/web/public/template/home/html")}">Open the full booking page</a></p>
  <script>
    (function () {
      var form = document.getElementById('visit-form');
      var select = document.getElementById('slot');
      var message = document.getElementById('visit-message');
      var headers = { 'Content-Type': 'application/json' };
      var csrf = document.querySelector('meta[name="_csrf"]');
      if (csrf) { headers[document.querySelector('meta[name="_csrf_header"]').content] = csrf.content; }

      fetch('${layout.url("/web/public/visit_job")?js_string?no_esc}', { credentials: 'same-origin' })
        .then(function (response) { return response.json(); })
        .then(function (result) {
          (result.returnValue || []).forEach(function (schedule) {
            var job = schedule.visitJob || {};
            (schedule.visitShiftInstances || []).forEach(function (shift) {
              var option = document.createElement('option');
              option.value = JSON.stringify({ visitJobId: job.id, rosterItemId: shift.rosterItemId,
                visitStart: shift.periodStart, visitEnd: shift.periodEnd });
              option.textContent = (job.jobName || schedule.rosterName || '') + ' - '
                + new Date(shift.periodStart).toLocaleString() + ' to ' + new Date(shift.periodEnd).toLocaleString();
              select.appendChild(option);
            });
          });
          if (!select.options.length) { message.textContent = 'No visits can be booked at the moment.'; }
        })
        .catch(function () { message.textContent = 'Could not load the visits.'; });

      form.addEventListener('submit', function (event) {
        event.preventDefault();
        var body = JSON.parse(select.value);
        body.timezone = -new Date().getTimezoneOffset() * 60;
        body.slotNumber = 0;
        ['firstName', 'lastName', 'email', 'primaryTelephone'].forEach(function (field) {
          if (form.elements[field].value !== '') { body[field] = form.elements[field].value; }
        });
        fetch(form.action + '?captcha_response=', {
          method: 'POST', headers: headers, body: JSON.stringify(body), credentials: 'same-origin'
        }).then(function (response) { return response.json(); })
          .then(function (result) {
            message.textContent = result.statusCode === 'SUCCESS'
              ? 'Your visit request has been sent.' : (result.statusDescription || result.statusCode);
            if (result.statusCode === 'SUCCESS') { form.reset(); }
          })
          .catch(function () { message.textContent = 'The request could not be sent.'; });
      });
    })();
  </script>
</@layout.page>
