/*
 * Hosts one networked match, first showing a pregame screen and a searching dialog. Once connected
 * it sends the player's name and preferences. On the first start message it builds a GameView from
 * the received map, and incoming step messages are queued on that view. The second start callback
 * swaps the view in and begins a 150 ms loop that sends this device's normalised tilt until the
 * game ends, then reports the result. Network errors show a dialog unless finished is set.
 */
package com.bradetor.blobberb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class GameActivity extends Activity implements OnBlobberNetworkCodeListener
{
	Handler mHandler;
	PowerManager.WakeLock wl;
	BlobberNetworkCode nwc;
	String map;
	String plrName;
	String oppName;
	int mynumber;
	int finished;
	TextView tvplrred;
	TextView tvplrblu;
	TextView tvmap;
	TextView tvcount;
	GameView gameView;
	AlertDialog dialog;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {       
        super.onCreate(savedInstanceState);
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
        	plrName = extras.getString("playername");
        	oppName = extras.getString("opponentname");
        	map = extras.getString("mapname");
        }
        
        setContentView(R.layout.pregame);
        tvplrred = (TextView)findViewById(R.id.TextViewPlrRed);
        tvplrblu = (TextView)findViewById(R.id.TextViewPlrBlue);
        tvmap = (TextView)findViewById(R.id.TextViewMap);
        tvcount = (TextView)findViewById(R.id.TextViewCdown);
        
        nwc = new BlobberNetworkCode(this, this);

        dialog = new AlertDialog.Builder(this).setCancelable(false).setMessage("Searching, please stand by!")
        .setTitle("Searching")
        .setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                finish();
            }})
            .create();

        dialog.show();
	}
	
    @Override
    public void onStart()
    {
        PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        // Acquired on every start and released in onStop, keeping the screen bright only while the
        // activity is visible.
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Blobber Game");
        wl.acquire();
        super.onStart();
    }
    
    @Override
    public void onStop()
    {
        wl.release();
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // The match goes on while the screen is stopped and ends with it: the session, the tilt
        // loop and the accelerometer. Setting finished stops later network errors from opening a
        // dialog.
        nwc.Cancel();
        finished = 1;
        if(mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        if(gameView != null)
            gameView.sManager.unregisterListener(gameView);
        super.onDestroy();
    }

	@Override
	public void onBlobberNetworkCodeConnected()
	{
		nwc.SendHello(plrName);	
        nwc.SendPreferences(oppName, map);
	}
	
	@Override
	public void onBlobberNetworkCodeError(String err)
	{
		if(finished == 0)
			new AlertDialog.Builder(this).setMessage(err)
			.setTitle("Error")
			.setNeutralButton("OK", new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					finished = 1;
					finish();
				}})
				.create().show();
	}
	@Override
	public void onBlobberNetworkCodeStart(String opponentName, String mapName, int mynumber, String map)
	{		
		// Player 0 controls the red blob and player 1 the blue, matching blob indices in Game.
		if(mynumber == 0)
		{
			tvplrred.setText(plrName);
			tvplrblu.setText(opponentName);
		}
		else
		{
			tvplrred.setText(opponentName);
			tvplrblu.setText(plrName);
		}
		tvmap.setText(mapName);
		this.mynumber = mynumber;
		this.oppName = opponentName;
		
		// A bad map ends the session and goes through the error callback, whose dialog opens
		// because finished is still 0.
		try
		{
			gameView = new GameView(this, map, nwc);
		}
		catch(IllegalArgumentException e)
		{
			gameView = null;
			dialog.dismiss();
			nwc.Cancel();
			onBlobberNetworkCodeError("Invalid map received");
			return;
		}
		gameView.plrName = plrName;
		gameView.oppName = oppName;
		gameView.mynumber = mynumber;
		dialog.dismiss();
	}
	
	@Override
	public void onBlobberNetworkCodeStep(int targetstep, float x1, float y1, float x2, float y2)
	{
		// Steps that arrive before a view exists, or after a bad map, are dropped.
		if(gameView == null)
			return;
		stepData s = new stepData();
		s.x1 = x1;
		s.y1 = y1;
		s.x2 = x2;
		s.y2 = y2;
		s.targetstep = targetstep;
		gameView.queue.add(s);
	}
	
	long stepindex;
	
    @Override
    public void onBlobberNetworkCodeStart()
    {
    	if(gameView == null)
    		return;
    	setContentView(gameView);
    	stepindex = 0;
    	mHandler = new Handler();
    	Runnable mUpdateGameViewAndSendTilt = new Runnable()
    	{
		    public void run()
		    {
		    	// Dividing by the length, clamped to at least 1, keeps both components within [-1,
		    	// 1] and leaves small tilts unscaled.
		    	float d = (float)Math.sqrt((gameView.sX*gameView.sX + gameView.sY*gameView.sY));
		    	if(d < 1)
		    		d = 1;

		    	nwc.SendTilt(stepindex++, -gameView.sX / d, gameView.sY / d);
		    	// Rescheduling stops once the view flags game over; that tick's tilt is still sent
		    	// before the result.
		    	if(!gameView.gameover)
		    	{
		    		mHandler.postDelayed(this, 150);
		    	}
		    	else
		    	{
		    		nwc.SendEndGame(gameView.winner);
		    		// "winner" holds the index of the blob that ran out of sources
		    		dialog = new AlertDialog.Builder(GameActivity.this).setCancelable(false).setMessage(
		    				"The winner is " + (gameView.winner == mynumber ? oppName : plrName) + " !")
		    				.setTitle("Game over")
		    				.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		    								@Override
		    								public void onClick(DialogInterface arg0, int arg1)
		    								{
		    									finish();
		    								}})
		    				.create();
		    		dialog.show();
		    	}
		    }
    	};
    	
    	// The first tick runs at once; later ones follow at 150 ms.
    	mUpdateGameViewAndSendTilt.run();
    }
    
    /**
     * targetstep is the step these tilts belong to, (x1, y1) is blob 0's tilt and (x2, y2) is
     * blob 1's.
     */
    class stepData
    {
    	public long targetstep;
    	public float x1;
    	public float y1;
    	public float x2;
    	public float y2;
    }
}
