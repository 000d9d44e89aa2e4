// Subject of the CHECK_IN_RESTRICTED_LEAVE mail: "Check-in during restricted leave", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Check-in during restricted leave';
