// Subject of the PAYMENT_REMINDER mail: "Payment reminder", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Payment reminder';
