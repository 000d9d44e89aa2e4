// Body of this mail: fills the HTML template that the notification service passes in as
// "template" (the .html file of the same name) from the other globals, which are the values the
// caller put in the notification's object map plus appData, components, sendTime and, for a
// customer's notification, customer.
//   {{a.b}}              the value reached from global a through b (Java getter getB() or isB(),
//                        map key, JSON field), HTML-escaped; a missing value gives ''
//   {{a.b|url}}          the same, URL-encoded (for query strings)
//   {{{a.b}}}            the same, not escaped (for HTML the caller prepared)
//   {{>a.b}}             the value read as a template and filled the same way
//   {{#a.b}}..{{/a.b}}   the enclosed part only when the value is there (not null, '', 0, false or
//                        empty); {{^a.b}}..{{/a.b}} only when it is not
// baseUrl is this server's address: appData.webURL2 on premises, appData.webURL otherwise.
// The value of the last statement is the mail body.
const scope = globalThis;

function member(object, name) {
  if (object === null || object === undefined) {
    return undefined;
  }
  const suffix = name.charAt(0).toUpperCase() + name.slice(1);
  if (typeof object['get' + suffix] === 'function') {
    return object['get' + suffix]();
  }
  if (typeof object['is' + suffix] === 'function') {
    return object['is' + suffix]();
  }
  if (typeof object.containsKey === 'function' && typeof object.get === 'function') {
    return object.get(name);
  }
  if (typeof object.has === 'function' && typeof object.get === 'function') {
    return object.has(name) ? object.get(name) : undefined;
  }
  const value = object[name];
  return typeof value === 'function' ? undefined : value;
}

function text(value) {
  if (value === null || value === undefined) {
    return '';
  }
  if (typeof value === 'string') {
    return value;
  }
  if (typeof value !== 'object' && typeof value !== 'function') {
    return String(value);
  }
  if (typeof value.isNull === 'function' && value.isNull()) {
    return '';
  }
  if (typeof value.isValueNode === 'function' && value.isValueNode()) {
    return String(value.asText());
  }
  return String(value.toString());
}

function present(value) {
  if (value === null || value === undefined || value === false || value === '' || value === 0) {
    return false;
  }
  if (typeof value === 'object') {
    if (typeof value.isNull === 'function' && value.isNull()) {
      return false;
    }
    if (typeof value.isEmpty === 'function') {
      return !value.isEmpty();
    }
    if (Array.isArray(value)) {
      return value.length > 0;
    }
  }
  return true;
}

function escapeHtml(value) {
  return value.replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;')
    .replace(/"/g, '&quot;').replace(/'/g, '&#39;');
}

const appData = scope.appData;
const baseUrl = appData
  ? text(text(member(appData, 'standaloneMode')) === 'true' ? member(appData, 'webURL2') : member(appData, 'webURL'))
    .replace(/\/+$/, '')
  : '';

function lookup(path) {
  const names = path.split('.');
  let value = names[0] === 'baseUrl' ? baseUrl : scope[names[0]];
  for (let i = 1; i < names.length; i++) {
    value = member(value, names[i]);
  }
  return value;
}

function render(template) {
  if (template === null || template === undefined) {
    return '';
  }
  let out = String(template);
  const section = /\{\{([#^])\s*([\w.]+)\s*\}\}([\s\S]*?)\{\{\/\s*\2\s*\}\}/g;
  let before;
  do {
    before = out;
    out = out.replace(section, (all, kind, path, inner) => (present(lookup(path)) === (kind === '#') ? inner : ''));
  } while (out !== before);
  return out.replace(/\{\{\{\s*([\w.]+)\s*\}\}\}|\{\{(>)?\s*([\w.]+)\s*(\|\s*url\s*)?\}\}/g,
    (all, rawPath, partial, path, url) => {
      if (rawPath) {
        return text(lookup(rawPath));
      }
      if (partial) {
        return render(text(lookup(path)));
      }
      return url ? encodeURIComponent(text(lookup(path))) : escapeHtml(text(lookup(path)));
    });
}

render(scope.template);
