// Body of the API_KEY mail: api_key.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  device: device.getDescription(), deviceCode: device.getDeviceCode() ? ' (' + device.getDeviceCode() + ')' : '',
  username: username, password: password};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
