// Subject of the APPOINTMENT mail: "Your visit", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Your visit';
