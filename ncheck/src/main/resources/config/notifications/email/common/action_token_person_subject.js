// Subject of the ACTION_TOKEN_PERSON mail: "Device registration code", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Device registration code';
