/*
 * Pairs a Replacement with a list of PersonGroupsView entries, each being a person with their user
 * groups. The constructor stores both references, and the getters return them unchanged.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.Replacement;

import java.util.List;

public class ReplacementView {

	private Replacement replacement;
	private List<PersonGroupsView> personGroupsView;
	
	
	public ReplacementView(Replacement replacement, List<PersonGroupsView> personGroupsView) {
		super();
		this.replacement = replacement;
		this.personGroupsView = personGroupsView;
	}

	public Replacement getReplacement() {
		return replacement;
	}
	
	public List<PersonGroupsView> getPersonGroupsView() {
		return personGroupsView;
	}
	
	
	
}
