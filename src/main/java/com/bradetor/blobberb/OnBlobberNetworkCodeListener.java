package com.bradetor.blobberb;

/**
 * Network events for a game. Start has two overloads, one carrying the opponent, the map name,
 * this player's number and the map.
 */
public interface OnBlobberNetworkCodeListener {
	public void onBlobberNetworkCodeConnected();
	
	public void onBlobberNetworkCodeStart();

	public void onBlobberNetworkCodeStart(String opponentName, String mapName, int mynumber, String map);

	public void onBlobberNetworkCodeStep(int targetstep, float x1,
			float y1, float x2, float y2);
	
	public void onBlobberNetworkCodeError(String errmsg);
}
