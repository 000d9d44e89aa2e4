// Subject of the SIGNUP_EMAIL_VERIFICATION mail: "Verify your email address", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Verify your email address';
