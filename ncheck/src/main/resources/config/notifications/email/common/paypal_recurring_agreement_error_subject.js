// Subject of the PAYPAL_RECURRING_AGREEMENT_ERROR mail: "Recurring payment error", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Recurring payment error';
