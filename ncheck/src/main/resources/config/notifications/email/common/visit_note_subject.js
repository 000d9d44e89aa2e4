// Subject of the VISIT_NOTE mail: "Note on your visit", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Note on your visit';
