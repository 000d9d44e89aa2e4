// Body of the WELCOME mail: welcome.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  name: appointment.getVisit().getVisitor().getFirstName() + ' ' + (appointment.getVisit().getVisitor().getLastName() ?? ''),
  company_to: globalThis.customer && customer.getCompany() ? ' to ' + customer.getCompany() : '',
  time: eventlog ? ' at ' + eventlog.getEventTime() : ''};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
