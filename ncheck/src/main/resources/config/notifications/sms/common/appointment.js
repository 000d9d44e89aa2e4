// Text of the APPOINTMENT SMS: appointment.html (plain text) with its {{name}} placeholders filled.
const values = {name: appointment.getVisit().getVisitor().getFirstName() + ' ' + (appointment.getVisit().getVisitor().getLastName() ?? ''),
  job: appointment.getVisitJob() ? ' for ' + appointment.getVisitJob().getJobName() : '',
  start: appointment.getAppointmentStart(), end: appointment.getAppointmentEnd(),
  pass: visitorpass ? ' Your visitor pass: ' + visitorpass.getPassCode() : ''};
template.trim().replace(/{{(\w+)}}/g, (all, name) => String(values[name] ?? ''));
