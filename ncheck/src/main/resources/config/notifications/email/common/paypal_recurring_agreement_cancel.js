// Body of the PAYPAL_RECURRING_AGREEMENT_CANCEL mail: paypal_recurring_agreement_cancel.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  name: globalThis.customer ? customer.getName() : '', agreement: paypal_agreement.getName(), id: paypal_agreement.getAgreementID(),
  reason: paypal_agreement.getCancelReason() ? 'Reason: ' + paypal_agreement.getCancelReason() : ''};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
