package com.branevik.utils.mail.search;

/** a term that compares a value of the message with its own. */
public abstract class ComparisonTerm extends SearchTerm {
    private static final long serialVersionUID = 1L;
    public static final int LE = 1;
    public static final int LT = 2;
    public static final int EQ = 3;
    public static final int NE = 4;
    public static final int GT = 5;
    public static final int GE = 6;

    protected int comparison;

    /** Whether the message's value v compares to ours as the term says. */
    boolean compare(long v, long ours) {
        switch (comparison) {
        case LE:
            return v <= ours;
        case LT:
            return v < ours;
        case EQ:
            return v == ours;
        case NE:
            return v != ours;
        case GT:
            return v > ours;
        case GE:
            return v >= ours;
        default:
            return false;
        }
    }
}
