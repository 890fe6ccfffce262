package com.cysavik.c2wsdk.service.sdk;

import com.cysavik.c2wsdk.utils.C2WLog;

/**
 * Holds the description of a unit of work to be executed by a {@link IJobScheduler}.
 * Subclasses must declare the runJob() and getJobId() methods according to their
 * needs: runJob() contains the actual work to be performed and getJobId() identifies
 * this work.
 */
public abstract class Job implements Runnable {

    /**
     * Interval value meaning the job runs once and does not recur.
     */
    public static final int ONE_TIME_SHOT = 0;

    private final String mJobName;
    private long mRecurrentInterval;

    Job(String pName) {
        this(pName, ONE_TIME_SHOT);
    }

    public Job(String pName, int pInterval) {
        mJobName = pName;
        mRecurrentInterval = pInterval;
    }


    /**
     * Final so every job gets the same guard: an exception from runJob is logged and swallowed, so
     * it never reaches the executing thread.
     */
    @Override
    public final void run() {
        try {
            runJob();
        } catch (Exception e) {
            C2WLog.e("Error occured while executing a job", e.getMessage() + "---" + e.toString());
        }
    }

    protected abstract int getJobId();

    protected abstract void runJob();

    String getJobName() {
        return mJobName;
    }

    long getRecurrentInterval() {
        return mRecurrentInterval;
    }

    void setRecurrentInterval(long recurrentInterval) {
        this.mRecurrentInterval = recurrentInterval;
    }
}
