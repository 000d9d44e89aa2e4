/*
 * Holds a fixed set of page identifiers as mutable string fields, each preset to a default and
 * exposed through a getter and setter pair. The fields are independent of one another, with no
 * logic linking them. Each getter returns whatever its field last held, so callers that share one
 * instance also see each other's setter changes. No setter checks its argument, so empty or null
 * values are stored as given.
 */
package com.pelnenor.ncheck.util.web;

public class WebPages {
    /**
     * Most defaults are single words or names joined by underscores or hyphens, with no slash or
     * file extension.
     */
    private String home = "home";
    private String login = "login";
    /**
     * The admin dashboard defaults to the plain name "dashboard", while the employee, system and
     * reseller dashboards below all end in "_home".
     */
    private String adminDashboard = "dashboard";
    private String signUp = "signup";
    private String empDashboard = "user_home";
    private String systemDashboard = "sysadmin_home";
    private String resellerDashboard = "reseller_home";
    private String confirmEmail = "confirm_email";
    private String passwordReset = "password_reset";
    private String defaultPage = "default";
    private String privacyPolicy = "privacy";
    private String terms = "terms";
    /**
     * The footer and header fields each come in two forms: a plain one and a "Pub" one whose
     * default adds a "public" suffix.
     */
    private String footer = "footer";
    private String footerPub = "footer-public";
    private String header = "nav";
    private String headerPub = "nav-public";
    private String reportSubStatus = "report_subscription_status";
    private String visitRequest = "visit_requests_new";
    private String visitNote = "visit_note";
    /**
     * From here the defaults use hyphens rather than the underscores used above, so the two styles
     * cannot be derived from each other by one rule.
     */
    private String verifyEmail = "verify-email";
    private String signUpThankYou = "sign-up-thank-you";
    private String welcome = "welcome-to-ncheck";
    private String forgotPassword = "forgot-password";

    /**
     * Unlike the fields above, these two hold slash-separated paths rather than single names, so
     * their values are not in the same form as the others.
     */
    private String visitorBooking="/web/public/template/home/html";
    private String scheduleSelection="web/public/template/schedule_selection_public/html";

    public String getHome() {
        return home;
    }

    /**
     * The setter stores the reference directly with no checks, so passing null makes the matching
     * getter return null afterwards.
     */
    public void setHome(String home) {
        this.home = home;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getAdminDashboard() {
        return adminDashboard;
    }

    public void setAdminDashboard(String adminDashboard) {
        this.adminDashboard = adminDashboard;
    }

    public String getSignUp() {
        return signUp;
    }

    public void setSignUp(String signUp) {
        this.signUp = signUp;
    }

    public String getEmpDashboard() {
        return empDashboard;
    }

    public void setEmpDashboard(String empDashboard) {
        this.empDashboard = empDashboard;
    }


    public String getSystemDashboard() {
        return systemDashboard;
    }

    public void setSystemDashboard(String systemDashboard) {
        this.systemDashboard = systemDashboard;
    }
    public String getResellerDashboard() {
        return resellerDashboard;
    }

    public void setResellerDashboard(String resellerDashboard) {
        this.resellerDashboard = resellerDashboard;
    }
    public String getConfirmEmail() {
        return confirmEmail;
    }

    public void setConfirmEmail(String confirmEmail) {
        this.confirmEmail = confirmEmail;
    }

    public String getPasswordReset() {
        return passwordReset;
    }

    public void setPasswordReset(String passwordReset) {
        this.passwordReset = passwordReset;
    }

    public String getDefaultPage() {
        return defaultPage;
    }

    public void setDefaultPage(String defaultPage) {
        this.defaultPage = defaultPage;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public void setPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    public String getTerms() {
        return terms;
    }

    public void setTerms(String terms) {
        this.terms = terms;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getFooterPub() {
        return footerPub;
    }

    public void setFooterPub(String footerPub) {
        this.footerPub = footerPub;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getHeaderPub() {
        return headerPub;
    }

    public void setHeaderPub(String headerPub) {
        this.headerPub = headerPub;
    }

    public String getReportSubStatus() {
        return reportSubStatus;
    }

    public void setReportSubStatus(String reportSubStatus) {
        this.reportSubStatus = reportSubStatus;
    }

    public String getVisitRequest() {
        return visitRequest;
    }

    public void setVisitRequest(String visitRequest) {
        this.visitRequest = visitRequest;
    }

    public String getVisitNote() {
        return visitNote;
    }

    public void setVisitNote(String visitNote) {
        this.visitNote = visitNote;
    }
    public String getVerifyEmail() {
        return verifyEmail;
    }

    /**
     * This one-line form behaves the same as the multi-line setters above.
     */
    public void setVerifyEmail(String verifyEmail) {this.verifyEmail = verifyEmail;}

    public String getSignUpThankYou() {
        return signUpThankYou;
    }

    public void setSignUpThankYou(String signUpThankYou) {this.signUpThankYou = signUpThankYou;}
    public String getWelcome() {
        return welcome;
    }

    public void setWelcome(String welcome) {this.welcome = welcome;}

    public String getVisitorBooking() {
        return visitorBooking;
    }

    public void setVisitorBooking(String visitorBooking) {
        this.visitorBooking = visitorBooking;
    }

    public String getScheduleSelection() {
        return scheduleSelection;
    }

    public void setScheduleSelection(String scheduleSelection) {
        this.scheduleSelection = scheduleSelection;
    }

    /**
     * The forgot-password pair is written in one-line form but, like the others, just reads and
     * writes its field.
     */
    public String getForgotPassword() {return forgotPassword;}

    public void setForgotPassword(String forgotPassword) {this.forgotPassword = forgotPassword;}

}
