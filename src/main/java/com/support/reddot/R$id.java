/*
 * Integer IDs in the id resource type. They can be used with findViewById or compared against an
 * integer read from an attribute. Each name must match exactly the one used in XML and in code, so
 * renaming an entry breaks every reference to it.
 */
package com.support.reddot;

public final class R$id {
    public static final int circle = 2131296426;
    public static final int largeCircle = 2131296637;
    public static final int largeOval = 2131296638;
    public static final int largerCircle = 2131296642;
    public static final int middleCircle = 2131296699;
    public static final int noPoint = 2131296747;
    public static final int pointNumStroke = 2131296805;
    public static final int pointOnlyStroke = 2131296806;
    public static final int pointWithNum = 2131296807;
    public static final int ponitOnly = 2131296808;
    public static final int rectangle = 2131296837;
    public static final int roundRect = 2131296861;
    public static final int smallCircle = 2131296923;
    public static final int smallOval = 2131296925;
    public static final int tagBackground = 2131296976;
    public static final int tagImageView = 2131296977;
    public static final int tagLeftImageView = 2131296978;
    public static final int tagTextView = 2131296979;
}
