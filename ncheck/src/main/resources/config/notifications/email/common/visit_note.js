// Body of the VISIT_NOTE mail: visit_note.html with its {{name}} placeholders filled (HTML-escaped).
// {{note}} becomes the note's own template (template_file, e.g. templates/visit_note.html), filled the same way.
const esc = value => String(value ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';');
const data = globalThis.template_data;
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  name: appointment.getVisit().getVisitor().getFirstName() + ' ' + (appointment.getVisit().getVisitor().getLastName() ?? ''),
  start: appointment.getAppointmentStart(), title: data ? data.getName() : '',
  text: data && data.getDataJson() ? data.getDataJson().path('note').asText() : ''};
const fill = html => html.replace(/{{(\w+)}}/g, (all, name) =>
  name === 'note' ? fill(globalThis.template_file || (data ? '<p><strong>{{title}}</strong></p>' : '')) : esc(values[name]));
fill(template);
