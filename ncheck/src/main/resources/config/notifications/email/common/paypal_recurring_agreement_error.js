// Body of the PAYPAL_RECURRING_AGREEMENT_ERROR mail: paypal_recurring_agreement_error.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  customer: globalThis.customer ? customer.getCompany() + ' (' + customer.getCustomerId() + ', ' + customer.getEmail() + ')' : '',
  id: paypal_agreement.getAgreementID(), agreement: paypal_agreement.getName(), status: paypal_agreement.getStatus()};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
