/*
 * Runs one job on its own thread, then fires the completion callback; a null job or callback is
 * skipped.
 */
package com.obvozo.prorestransfer;

class MergeThread extends Thread
{
    MergeThread(JobStrategy job, MergeThreadCompleteEvent event)
    {
        this.job = job;
        this.event = event;
    }

    public void run()
    {
        if (null != this.job)
            this.job.Execute();

        if (null != this.event) this.event.ThreadComplete();
    }

    private final JobStrategy job;
    private final MergeThreadCompleteEvent event;
}
