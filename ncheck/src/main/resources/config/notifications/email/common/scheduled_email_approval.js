// Body of the SCHEDULED_EMAIL_APPROVAL mail: scheduled_email_approval.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  url: appData.getStandaloneMode() === 'true' ? appData.getWebURL2() : appData.getWebURL(),
  who: globalThis.customer && customer.getCompany() ? customer.getCompany() : 'Someone', email: recipient.getRecipient(),
  id: encodeURIComponent(recipient.getSystemId()), email_param: encodeURIComponent(recipient.getRecipient()), hash: encodeURIComponent(hash)};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
