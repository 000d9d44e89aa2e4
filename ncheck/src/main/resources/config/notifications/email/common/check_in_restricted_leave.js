// Body of the CHECK_IN_RESTRICTED_LEAVE mail: check_in_restricted_leave.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  name: person.getFirstName() + ' ' + (person.getLastName() ?? ''),
  code: person.getEmployeeCode() ? ' (' + person.getEmployeeCode() + ')' : '',
  time: eventData.getEventTime(), device: device.getDescription()};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
