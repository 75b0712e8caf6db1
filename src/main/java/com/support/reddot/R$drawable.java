/*
 * Holds the ID of one drawable resource, loaded with getDrawable.
 */
package com.support.reddot;

public final class R$drawable {
    public static final int red_dot_stroke_circle = 2131231615;
}
