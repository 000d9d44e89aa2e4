package com.pelnenor.ncheck.bo.view.visit;

import java.util.List;

/**
 * The answer to a multiple visit request: the visit job booked, the visitor's pass code and one
 * entry per booked appointment, in the order of the request.
 */
public class MultiVisitRequestResponse {

    private String jobName;
    private String jobDescription;
    private String passCode;
    private List<VisitResponseAppointmentView> visitResponseAppointmentViewList;

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
    }

    public String getPassCode() {
        return passCode;
    }

    public void setPassCode(String passCode) {
        this.passCode = passCode;
    }

    public List<VisitResponseAppointmentView> getVisitResponseAppointmentViewList() {
        return visitResponseAppointmentViewList;
    }

    public void setVisitResponseAppointmentViewList(List<VisitResponseAppointmentView> visitResponseAppointmentViewList) {
        this.visitResponseAppointmentViewList = visitResponseAppointmentViewList;
    }
}
