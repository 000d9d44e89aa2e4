// Body of the ACTION_TOKEN_GROUP mail: action_token_group.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  group: group.getDescription(), groupCode: group.getGroupCode() ? ' (' + group.getGroupCode() + ')' : '',
  token: actionToken.getToken(), location: globalThis.location ? 'Location: ' + location.getName() : ''};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
