// Subject of the NO_ACTIVITY_CUSTOMER_FEEDBACK mail: "We miss you", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'We miss you';
