/*
 * Queues Job instances, normally or as urgent, and withdraws them.
 */
package com.cysavik.c2wsdk.service.sdk;

public interface IJobScheduler {

    public void addJob(Job job);

    public void addUrgentJob(Job job);

    public void removeJob(Job job);

}
