// Subject of the NEW_EMPLOYEE mail: "Your account", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Your account';
