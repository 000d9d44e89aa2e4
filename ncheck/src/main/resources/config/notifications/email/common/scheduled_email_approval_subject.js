// Subject of the SCHEDULED_EMAIL_APPROVAL mail: "Please confirm your email address", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Please confirm your email address';
