// Body of the NEW_EMPLOYEE mail: new_employee.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  url: appData.getStandaloneMode() === 'true' ? appData.getWebURL2() : appData.getWebURL(),
  name: employee.getFirstName() + ' ' + (employee.getLastName() ?? ''), username: user.getUsername(),
  password_line: globalThis.password ? 'Password: ' + password : '',
  news: (globalThis.is_new_user ? 'An account has been created for you' : 'Your sign-in details have changed')
    + (globalThis.customer && customer.getCompany() ? ' at ' + customer.getCompany() : ''),
  token: globalThis.token ? 'Device registration code: ' + token.getToken() : ''};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
