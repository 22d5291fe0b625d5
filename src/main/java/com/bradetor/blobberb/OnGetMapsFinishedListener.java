package com.bradetor.blobberb;

/**
 * Signals completion only. NewGameActivity reads the list from BlobberCommon.maps.
 */
public abstract interface OnGetMapsFinishedListener
{
    public abstract void onGetMapsFinished ();
}
