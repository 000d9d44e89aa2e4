// Subject of the EMPLOYEE_PASSWORD_UPDATE mail: "Your password has been changed", after the product name.
const appData = globalThis.appData;
const product = appData ? appData.getProductName() : null;
(product ? product + ': ' : '') + 'Your password has been changed';
