// Body of the SIGNUP_EMAIL_VERIFICATION mail: signup_email_verification.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  url: appData.getStandaloneMode() === 'true' ? appData.getWebURL2() : appData.getWebURL(),
  name: signupCustomer.getName(), company_name: signupCustomer.getCompany(),
  signin: globalThis.password ? 'After that, sign in with username ' + signupCustomer.getEmail() + ' and password ' + password + '.' : '',
  code: encodeURIComponent(signupCustomer.getVerificationcode()), email_param: encodeURIComponent(signupCustomer.getEmail())};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
