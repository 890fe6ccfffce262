/*
 * A Job that holds an IJobScheduler reference, set through setScheduler and null until then.
 */
package com.cysavik.c2wsdk.service.sdk;

abstract class SchedulerAwareJob extends Job {

    private IJobScheduler mScheduler;

    SchedulerAwareJob(String pName) {
        super(pName);
    }

    IJobScheduler getScheduler() {
        return mScheduler;
    }

    void setScheduler(IJobScheduler pScheduler) {
        mScheduler = pScheduler;
    }
}
