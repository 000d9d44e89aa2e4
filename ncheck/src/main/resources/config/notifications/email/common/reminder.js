// Body of the REMINDER mail: reminder.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  name: appointment.getVisit().getVisitor().getFirstName() + ' ' + (appointment.getVisit().getVisitor().getLastName() ?? ''),
  job: appointment.getVisitJob() ? ' for ' + appointment.getVisitJob().getJobName() : '',
  start: appointment.getAppointmentStart(), end: appointment.getAppointmentEnd(),
  pass: visitorpass ? 'Your visitor pass: ' + visitorpass.getPassCode() : ''};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
