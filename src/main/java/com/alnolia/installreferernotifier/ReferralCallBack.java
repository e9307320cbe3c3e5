package com.alnolia.installreferernotifier;

/**
 * Answer of an install referrer query.
 */
public interface ReferralCallBack {
    /**
     * Both timestamps are in seconds, as the referrer details give them.
     */
    void onReferralReceived(String referrer, long clickTimestamp, long installBeginTimestamp);

    void onReferralError(String error);
}
