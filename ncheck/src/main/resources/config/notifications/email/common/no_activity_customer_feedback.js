// Body of the NO_ACTIVITY_CUSTOMER_FEEDBACK mail: no_activity_customer_feedback.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  url: appData.getStandaloneMode() === 'true' ? appData.getWebURL2() : appData.getWebURL(),
  name: customer.getName(), company_for: customer.getCompany() ? ' for ' + customer.getCompany() : '', days: noOfDays};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
