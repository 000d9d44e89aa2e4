// Body of the SINGLE_PAYMENT mail: single_payment.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  name: globalThis.customer ? customer.getName() : '', reference: payment.getReference(), transaction: payment.getTransactionId(),
  received: payment.getReceivedAt(), currency: appData.getCurrency(), tax: payment.getTaxAmount(), total: payment.getTotalAmount()};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
