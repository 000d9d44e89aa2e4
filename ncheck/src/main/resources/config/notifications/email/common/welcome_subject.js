// Subject of the WELCOME mail: "Welcome", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Welcome';
