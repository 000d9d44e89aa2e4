// Text of the WELCOME SMS: welcome.html (plain text) with its {{name}} placeholders filled.
const values = {name: appointment.getVisit().getVisitor().getFirstName() + ' ' + (appointment.getVisit().getVisitor().getLastName() ?? ''),
  company_to: globalThis.customer && customer.getCompany() ? ' to ' + customer.getCompany() : '',
  time: eventlog ? ' at ' + eventlog.getEventTime() : ''};
template.trim().replace(/{{(\w+)}}/g, (all, name) => String(values[name] ?? ''));
