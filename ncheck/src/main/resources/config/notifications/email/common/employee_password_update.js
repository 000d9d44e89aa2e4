// Body of the EMPLOYEE_PASSWORD_UPDATE mail: employee_password_update.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  url: appData.getStandaloneMode() === 'true' ? appData.getWebURL2() : appData.getWebURL(),
  name: person.getFirstName() + ' ' + (person.getLastName() ?? ''), username: user.getUsername(), password: password};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
