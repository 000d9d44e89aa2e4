// Subject of the SINGLE_PAYMENT mail: "Payment received", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Payment received';
