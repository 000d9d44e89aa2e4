// Body of the CUSTOMER_STATISTICS mail: customer_statistics.html with its {{name}} placeholders filled (HTML-escaped).
// The counts are bound under the placeholder names themselves.
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail()};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String((name in values ? values[name] : globalThis[name]) ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
