/*
 * Wraps a Visit by exposing only its visitor as a VisitorView; the visit must be non-null.
 */
package com.pelnenor.ncheck.bo.view.visit;

import com.pelnenor.ncheck.bo.visit.Visit;

public class VisitView {

    private final VisitorView visitor;

    public VisitView(Visit visit) {
        this.visitor = new VisitorView(visit.getVisitor());
    }

    public VisitorView getVisitor() {
        return visitor;
    }

}
