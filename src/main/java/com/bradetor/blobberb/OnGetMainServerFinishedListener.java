package com.bradetor.blobberb;

/**
 * Signals completion only. The callback passes no data to the listener.
 */
public abstract interface OnGetMainServerFinishedListener
{
    public abstract void onGetMainServerFinished ();
}
