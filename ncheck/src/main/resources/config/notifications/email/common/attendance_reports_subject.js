// Subject of the ATTENDANCE_REPORTS mail: "Scheduled report", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Scheduled report';
