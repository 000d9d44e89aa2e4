/*
 * Pairs a matched person and score with an optional bounding box, stored as top, bottom, left and
 * right edges.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.Person;

import java.awt.Rectangle;

public class IdentifiedPersonView {
	
	private Person person;
	
	private float top;
	
	private float bottom;
	
	private float left;
	
	private float right;
	
	private int score;
	
	/**
	 * Turns origin and size into edges, for example x 10 and width 30 give left 10 and right 40.
	 * Each edge is set before the far edge that reads it.
	 */
	public IdentifiedPersonView(Person person, Rectangle rectangle, int score) {
		this.person = person;
		this.top = rectangle.y;
		this.bottom = top + rectangle.height;
		this.left = rectangle.x;
		this.right = left + rectangle.width;
		this.score = score;
	}

	public IdentifiedPersonView(Person person, float top, float bottom, float left, float right, int score) {
		this.person = person;
		this.top = top;
		this.bottom = bottom;
		this.left = left;
		this.right = right;
		this.score = score;
	}
	
	/**
	 * The edges stay 0 when no location is given.
	 */
	public IdentifiedPersonView(Person person, int score) {
		this.person = person;
		this.score = score;
	}
	
	/**
	 * Replaces the person and score together and keeps the box.
	 */
	public void setPerson(Person person, int score) {
		this.person = person;
		this.score = score;
	}

	public Person getPerson() {
		return person;
	}
	
	public float getTop() {
		return top;
	}
	
	public float getBottom() {
		return bottom;
	}
	
	public float getLeft() {
		return left;
	}
	
	public float getRight() {
		return right;
	}
	
	public int getScore() {
		return score;
	}
	
}
