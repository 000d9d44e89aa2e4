<#ftl output_format="HTML">
<#--
  View "visit_note" (the "visitNote" page name; GET /visit-note, standalone visitor deployments).
  Model: data, role.
  Saves a note on an appointment as TemplateData (objectType APPOINTMENT) through POST
  /web/visit_admin/template/data (multipart: the JSON part "templatedata" and the file parts
  "attach"); a visitor administrator must be signed in. The note is mailed with the visit note
  notification, whose body is notifications/email/<path>/templates/<template>.html.
-->
<#import "/lib/layout.ftl" as layout>
<@layout.page title="Visit note">
  <h1>Visit note</h1>
  <#if !(role?? && role?has_content)>
    <p><a href="${layout.url("/login")}">Sign in</a> as a visitor administrator to add notes to visits.</p>
  </#if>
  <p id="note-message" class="info"></p>
  <form id="note-form" method="post" enctype="multipart/form-data" action="${layout.url("/web/visit_admin/template/data")}">
    <p><label for="objectId">Appointment number</label> <input type="number" id="objectId" name="objectId" required></p>
    <p><label for="name">Title</label> <input type="text" id="name" name="name" required></p>
    <p><label for="note">Note</label> <textarea id="note" name="note" rows="6" required></textarea></p>
    <p><label for="attach">Attachments</label> <input type="file" id="attach" name="attach" multiple></p>
    <input type="hidden" name="template" value="visit_note">
    <p><button type="submit">Save note</button></p>
  </form>
  <script>
    document.getElementById('note-form').addEventListener('submit', function (event) {
      event.preventDefault();
      var form = event.target;
      var message = document.getElementById('note-message');
      var templateData = {
        objectType: 'APPOINTMENT',
        objectId: Number(form.elements['objectId'].value),
        name: form.elements['name'].value,
        template: form.elements['template'].value,
        dataJson: { note: form.elements['note'].value }
      };
      var body = new FormData();
      body.append('templatedata', new Blob([JSON.stringify(templateData)], { type: 'application/json' }));
      var files = form.elements['attach'].files;
      if (files.length) {
        for (var i = 0; i < files.length; i++) { body.append('attach', files[i]); }
      } else {
        // The endpoint needs at least one "attach" part: the note itself goes as a text file.
        body.append('attach', new Blob([form.elements['note'].value], { type: 'text/plain' }), 'note.txt');
      }
      var headers = {};
      var csrf = document.querySelector('meta[name="_csrf"]');
      if (csrf) { headers[document.querySelector('meta[name="_csrf_header"]').content] = csrf.content; }
      fetch(form.action, { method: 'POST', headers: headers, body: body, credentials: 'same-origin' })
        .then(function (response) { return response.json(); })
        .then(function (result) {
          message.textContent = result.statusCode === 'SUCCESS' ? 'The note has been saved.'
            : (result.statusDescription || result.statusCode);
        })
        .catch(function () { message.textContent = 'The note could not be saved.'; });
    });
  </script>
</@layout.page>
