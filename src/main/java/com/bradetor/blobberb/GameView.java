/*
 * Draws the match and advances the simulation by queued steps, applying both players' tilts in the
 * order they were queued. Accelerometer readings land in sX, sY and sZ, which GameActivity reads
 * for its tilt messages. Redrawing repeats through invalidate until EndGameCheck reports a blob
 * without ports, which sets winner and gameover.
 */
package com.bradetor.blobberb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

import java.util.LinkedList;

public class GameView extends View implements SensorEventListener
{
	float sX, sY, sZ;
	SensorManager sManager;
	
	public String plrName;
	public String oppName;
	public int mynumber;
	
	int winner;
	boolean gameover;

	long frameCount;
	long prevTime;
	long nowTime;
	Game game;
	BlobberNetworkCode code;
	LinkedList<GameActivity.stepData> queue;
	
	private void InitSensor(Context context) 
	{
        sManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

        Sensor accMeter = sManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
        sManager.registerListener(this, accMeter, SensorManager.SENSOR_DELAY_GAME);
	}

	public GameView(Context context, String map, BlobberNetworkCode code)
	{
		super(context);
		this.code = code;
		
		prevTime = nowTime = System.currentTimeMillis();
		
		frameCount = 0;
		
        queue = new LinkedList<GameActivity.stepData>();
        
        game = new Game(context, map);
        // Registered only once the map has parsed, so a view that fails is not left listening.
        InitSensor(context);
	}
	
	float fps;

	public void onAccuracyChanged(Sensor arg0, int arg1) 
	{
		
	}

	public void onSensorChanged(SensorEvent sE) 
	{
		sX = sE.values[0];
		sY = sE.values[1];
		sZ = sE.values[2];
	}
	
	protected void onDraw(Canvas mainCanvas) 
	{            
		// One step per frame normally. A backlog of 10 or more after the first removal adds a
		// second step, and 20 or more a third, so a long queue shrinks by up to three per frame.
		if(queue.size() >= 1)
		{
			GameActivity.stepData sd = queue.remove();
			step(sd.x1, sd.y1, sd.x2, sd.y2);
			// catch up when the queue grows long
			if(queue.size() >= 10)
			{
				sd = queue.remove();
				step(sd.x1, sd.y1, sd.x2, sd.y2);
				if(queue.size() >= 20)
				{
					sd = queue.remove();
					step(sd.x1, sd.y1, sd.x2, sd.y2);
				}
			}
			// Checked only on frames that stepped, since heights change only in step.
			int endg = game.EndGameCheck();
			if(endg != -1)
			{
				gameover = true;
				winner = endg;
			}
		}
		
        game.Draw(mainCanvas);
        
        Paint bar = new Paint();
        bar.setARGB(96, 0, 0, 0);
        bar.setStyle(Paint.Style.FILL);
        // A translucent band across the 320-pixel-wide board holds the names.
        mainCanvas.drawRect(0, 0, 320, 17, bar);
        
        Paint red = new Paint();
        red.setColor(Color.RED);
        red.setTextSize(15);
        
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        blue.setTextSize(15);
        
        // The player's name always sits at the left in their own blob's colour, and the opponent's
        // at the right.
        if(mynumber == 0)
        {
        	red.setTextAlign(Paint.Align.LEFT);
            blue.setTextAlign(Paint.Align.RIGHT);
            mainCanvas.drawText("you: " + plrName, 0, 12, red);
            mainCanvas.drawText("opponent: " + oppName, 320, 12, blue);
        }
        else
        {
        	red.setTextAlign(Paint.Align.RIGHT);
            blue.setTextAlign(Paint.Align.LEFT);
            mainCanvas.drawText("you: " + plrName, 0, 12, blue);
            mainCanvas.drawText("opponent: " + oppName, 320, 12, red);
        }
        
        if( ! gameover)
        	invalidate();
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void finalize()
    {
    	sManager.unregisterListener(this);
    	Runtime.getRuntime().gc();
    	try {
    		super.finalize();
    	} catch (Throwable e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Blob 0 takes (x1, y1) and blob 1 takes (x2, y2) before the single shared step.
     */
    public void step(float x1, float y1, float x2, float y2)
    {   	
    	game.SetTilt(0, x1, y1);
    	game.SetTilt(1, x2, y2);
    	game.doStep();
    }
}
