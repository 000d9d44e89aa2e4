// Body of the ACTION_TOKEN_PERSON mail: action_token_person.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  name: person.getFirstName() + ' ' + (person.getLastName() ?? ''), token: actionToken.getToken(),
  location: globalThis.location ? 'Location: ' + location.getName() : ''};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
