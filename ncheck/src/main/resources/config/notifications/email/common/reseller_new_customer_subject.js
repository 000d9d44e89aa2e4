// Subject of the RESELLER_NEW_CUSTOMER mail: "Your new account", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Your new account';
