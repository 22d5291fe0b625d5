/*
 * Callback that NewGameActivity implements to fill its map spinner.
 */
package com.bradetor.blobberb;

public interface OnGetMapsFinishedListener
{
    public void onGetMapsFinished();
}
