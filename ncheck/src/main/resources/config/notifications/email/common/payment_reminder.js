// Body of the PAYMENT_REMINDER mail: payment_reminder.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  url: appData.getStandaloneMode() === 'true' ? appData.getWebURL2() : appData.getWebURL(),
  name: customer.getName(), customer: customer.getCompany(), currency: appData.getCurrency(), amount: payment.getPaymentAmount(),
  due: payment.getPaymentDueDate() ? 'Please pay by ' + payment.getPaymentDueDate() + ' to keep the account active.' : ''};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
