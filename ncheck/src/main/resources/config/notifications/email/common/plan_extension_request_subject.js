// Subject of the PLAN_EXTENSION_REQUEST mail: "Plan extension request", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Plan extension request';
