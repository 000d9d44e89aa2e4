// Subject of the PASSWORD_RESET mail: "Reset your password", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Reset your password';
