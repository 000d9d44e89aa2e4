/*
 * Maps a rectangular region, its score and an authentication data id to JSON, turning an AWT
 * rectangle's position and size into four edge coordinates.
 */
package com.pelnenor.ncheck.service.biometric.util.kafka.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Rectangle;

public class IdentifiedView {

    @JsonProperty("authenticationDataId")
    private Long authenticationDataId;

    @JsonProperty("top")
    private float top;

    @JsonProperty("bottom")
    private float bottom;

    @JsonProperty("left")
    private float left;

    @JsonProperty("right")
    private float right;

    @JsonProperty("score")
    private int score;

    public IdentifiedView() {
    }

    /**
     * For a rectangle at x=10, y=20 with width 30 and height 40 this gives left 10, right 40, top
     * 20 and bottom 60, with the int values widened to float.
     */
    public IdentifiedView(Long authDataId, Rectangle rectangle, int score) {
        this.authenticationDataId = authDataId;
        this.top = rectangle.y;
        this.bottom = this.top + rectangle.height;
        this.left = rectangle.x;
        this.right = this.left + rectangle.width;
        this.score = score;
    }

    /**
     * Changes the id and score together; the edge values stay as they were.
     */
    public void setAuthenticationDataId(Long authDataId, int score) {
        this.authenticationDataId = authDataId;
        this.score = score;
    }


    public Long getAuthenticationDataId() {
        return authenticationDataId;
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
