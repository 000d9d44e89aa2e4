// Body of the PAYPAL_RECURRING_PAYMENT mail: paypal_recurring_payment.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  name: globalThis.customer ? customer.getName() : '', agreement: paypal_agreement.getName(), reference: payment.getReference(),
  transaction: payment.getTransactionId(), currency: appData.getCurrency(), total: payment.getTotalAmount(),
  next: paypal_agreement.getNextPaymentDate()};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
