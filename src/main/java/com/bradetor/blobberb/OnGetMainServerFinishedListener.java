/*
 * Callback run once a main-server lookup has finished.
 */
package com.bradetor.blobberb;

public interface OnGetMainServerFinishedListener
{
    public void onGetMainServerFinished();
}
