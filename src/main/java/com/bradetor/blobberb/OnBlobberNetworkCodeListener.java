package com.bradetor.blobberb;

/**
 * Network events for a game. Start has two overloads, one carrying the player, colour, team and
 * map.
 */
public interface OnBlobberNetworkCodeListener {
	public abstract void onBlobberNetworkCodeConnected();
	
	public abstract void onBlobberNetworkCodeStart();

	public abstract void onBlobberNetworkCodeStart(String playername, String myCol, int myTeam, String mapName);

	public abstract void onBlobberNetworkCodeStep(int step, float plrRPos,
			float plrBPos, float plrRCount, float plrBCount);
	
	public abstract void onBlobberNetworkCodeError(String errmsg);
}
