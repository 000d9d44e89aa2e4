// Body of the ATTENDANCE_REPORTS mail: attendance_reports.html with its {{name}} placeholders filled (HTML-escaped).
const values = {product: appData.getProductName(), company: appData.getCompany(), support: appData.getSupportEmail(),
  type: schedule.getReportType(), frequency: schedule.getScheduleFrequency(),
  company_of: globalThis.customer && customer.getCompany() ? ' of ' + customer.getCompany() : ''};
template.replace(/{{(\w+)}}/g, (all, name) =>
  String(values[name] ?? '').replace(/[&<>"']/g, c => '&#' + c.charCodeAt(0) + ';'));
