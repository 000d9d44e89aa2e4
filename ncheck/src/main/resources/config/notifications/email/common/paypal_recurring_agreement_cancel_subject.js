// Subject of the PAYPAL_RECURRING_AGREEMENT_CANCEL mail: "Recurring payment cancelled", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Recurring payment cancelled';
