/*
 * Callback that MergeThread invokes after its job's Execute returns.
 */
package com.obvozo.prorestransfer;

interface MergeThreadCompleteEvent
{
    void ThreadComplete();
}
