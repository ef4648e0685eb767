package com.telvevel.moble;

/**
 * Tells whether a received sequence number is newer than the last one seen from a source. The
 * mask keeps the significant bits (24 for SEQ) and the comparison orders two masked values.
 */
final class mobleStatistic {
    private final int mMask;
    private final Comparison mComparison;

    mobleStatistic(int mask, Comparison comparison) {
        mMask = mask;
        mComparison = comparison;
    }

    interface Comparison {
        boolean isNew(int newValue, int oldValue);
    }
}
