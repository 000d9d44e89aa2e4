/*
 * Plain holder for six named rate values, each kept as a string with no number parsing.
 */
package com.pelnenor.ncheck.bo.util;

public class Rates {
    private String standard;
    private String reduced;
    private String reduced1;
    private String reduced2;
    /**
     * The underscore carries into getSuper_reduced and setSuper_reduced, so bean introspection
     * sees the property as super_reduced.
     */
    private String super_reduced;
    private String parking;

    public String getParking() {
        return parking;
    }

    public void setParking(String parking) {
        this.parking = parking;
    }

    public String getReduced1 () {
        return reduced1;
    }

    public void setReduced1 (String reduced1) {
        this.reduced1 = reduced1;
    }

    public String getReduced2 () {
        return reduced2;
    }

    public void setReduced2 (String reduced2) {
        this.reduced2 = reduced2;
    }

    public String getSuper_reduced () {
        return super_reduced;
    }

    public void setSuper_reduced (String super_reduced) {
        this.super_reduced = super_reduced;
    }

    public String getStandard ()
    {
        return standard;
    }

    public void setStandard (String standard)
    {
        this.standard = standard;
    }

    public String getReduced ()
    {
        return reduced;
    }

    public void setReduced (String reduced)
    {
        this.reduced = reduced;
    }

    /**
     * Only standard and reduced appear in this text; reduced1, reduced2, super_reduced and parking
     * are left out, so a logged object does not show them.
     */
    @Override
    public String toString()
    {
        return "ClassPojo [standard = "+standard+", reduced = "+reduced+"]";
    }
}
