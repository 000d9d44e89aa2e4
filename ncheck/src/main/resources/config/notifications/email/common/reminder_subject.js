// Subject of the REMINDER mail: "Reminder of your visit", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Reminder of your visit';
