// Subject of the PAYPAL_RECURRING_PAYMENT mail: "Recurring payment received", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Recurring payment received';
