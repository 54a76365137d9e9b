// Stand-in for the fragmentanimations library's MoveAnimation: that package is not served here.
// A plain TranslateAnimation with the same motion: the view moves the way the direction names
// (1 up, 2 down, 3 left, 4 right) by its own size, coming in (enter) or going out (!enter).
package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public final class MoveAnimation {

    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    private MoveAnimation() {
    }

    public static Animation create(int direction, boolean enter, long duration) {
        // Offset (in view sizes) of the start and end positions from the view's place, for
        // motion in the positive x/y direction. Entering starts one size behind; exiting ends one
        // size ahead.
        float from = enter ? -1f : 0f;
        float to = enter ? 0f : 1f;
        float fromX = 0f, toX = 0f, fromY = 0f, toY = 0f;
        switch (direction) {
            case UP:
                fromY = -from;
                toY = -to;
                break;
            case DOWN:
                fromY = from;
                toY = to;
                break;
            case RIGHT:
                fromX = from;
                toX = to;
                break;
            case LEFT:
            default:
                fromX = -from;
                toX = -to;
                break;
        }
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(duration);
        return animation;
    }
}
