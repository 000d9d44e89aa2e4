// Body of the PLAN_EXTENSION_REQUEST mail: plan_extension_request.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  company_name: customer.getCompany(), name: customer.getName(), email: customer.getEmail(), id: customer.getCustomerId()};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
