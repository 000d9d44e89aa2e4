// Subject of the CUSTOMER_STATISTICS mail: "Customer statistics", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Customer statistics';
