// Text of the VISIT_NOTE SMS: visit_note.html (plain text) with its {{name}} placeholders filled;
// {{title}} is the note's name, {{text}} the text under "note" in its dataJson.
const data = globalThis.template_data;
const values = {name: appointment.getVisit().getVisitor().getFirstName() + ' ' + (appointment.getVisit().getVisitor().getLastName() ?? ''),
  start: appointment.getAppointmentStart(), title: data ? data.getName() : '',
  text: data && data.getDataJson() ? data.getDataJson().path('note').asText() : ''};
template.trim().replace(/{{(\w+)}}/g, (all, name) => String(values[name] ?? '')).trim();
