/*
 * Simulates two competing fluids on a 64 by 96 grid and renders both into one bitmap. Each Blob
 * keeps a flat height array indexed y * GridWidth + x. ParseMap builds the walls, the ports and
 * two blobs, each seeded with one starting port. Every doStep first cancels fluid where the blobs
 * overlap, then feeds that cancelled amount back through each blob's ports. Each blob then
 * diffuses and flows along its tilt, and finally ports pass to whichever blob stands highest on
 * them. Both blobs share one wall map and one scratch height array, so their steps must run one
 * after another.
 */
package com.bradetor.blobberb;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

import java.util.Vector;

public class Game 
{
	private final int GridWidth = 64, GridHeight = 96;				
	private final int GridSize = GridWidth * GridHeight;		
	/**
	 * Index of cell (1,1); with the end index 6079, cell (62,94), the scans skip the outer rows.
	 * buildWallAround walls the outer columns, so every open cell scanned has all eight neighbours
	 * in bounds.
	 */
	private final int PlayingAreaMinIndex = GridWidth + 1;	
	private final int PlayingAreaEndIndex = GridSize - GridWidth - 1;
	/**
	 * Only height above this level diffuses or flows, and updatePorts needs a blob to reach it
	 * before a port changes hands.
	 */
	private final int MinWaterLevel = 10000;						
	/**
	 * Rates here are in 1/128 units, applied as (value * rate) >> 7; a RegenerationRate of 128
	 * releases a whole return buffer at once.
	 */
	private final int DiagonalCoeff = 98;						
	private final int DiffusionRate = 13;						
	private final int Stickyness = 128;							
	private final int KillRate = 64;							
	private final int RegenerationRate = 128;					
	private final int ReturnRate = 32;		
	private final float MoveRate = 0.5f;

	/**
	 * A map point whose GenerationRate is added to each owning blob's height every step; a
	 * positive rate draws it as a source, otherwise as a drain.
	 */
	private class FluidPort
	{
		public FluidPort()
		{
			GenerationRate = 100000;
			ReturnBuffer = 0;
		}
		public Point Location;
		public int GenerationRate;
		public int ReturnBuffer;
	}
	
	public class Blob
	{
		public Blob(boolean[] inputWallMap, int[] inputTempHeightMap)
		{
			flowMatrix = new float[3][3];
			flowOffsetVector = new int[3];
			flowRateVector = new int[3];					
			heightMap = new int[GridSize];				
			tmpHeightMap = inputTempHeightMap;		
			wallMap = inputWallMap;
			tiltGradientNorm = new PointF();
			sources = new Vector<FluidPort>();
		}
		private int[] heightMap;
		private int[] tmpHeightMap;
		private boolean[] wallMap;
		
		private float[][] flowMatrix;
		private int[] flowOffsetVector;
		private int[] flowRateVector;
		
		private PointF tiltGradientNorm;
		private Vector<FluidPort> sources;
		
		/**
		 * Builds a 3x3 kernel giving the share of a cell's excess that moves to each neighbour,
		 * with row dy + 1 and column dx + 1. It solves the down-right quadrant from the tilt's
		 * absolute components, then swaps columns and rows back to the real signs. For (0.6, 0.8)
		 * it yields 0.32 below, 0.12 to the right and 0.48 / 1.1, about 0.436, diagonally. It
		 * returns false with an all-zero kernel when the tilt is shorter than 0.1. Weights stay
		 * non-negative only while both components lie in [-1, 1].
		 */
		private boolean calculateFlowMatrix()
		{
			for(int i = 0; i < 3; i++)
				for(int j = 0; j < 3; j++)
					flowMatrix[i][j] = 0;
			
			boolean needHMirror = false;
			boolean needVMirror = false;
			
			PointF g = new PointF(tiltGradientNorm.x, tiltGradientNorm.y);
			
			if(Math.sqrt(g.x*g.x + g.y*g.y) < 0.1f)
				return false;
			
			if(g.y < 0)
			{
				needVMirror = true;
				g.y = -g.y;
			}
			
			if(g.x < 0)
			{
				needHMirror = true;
				g.x = -g.x;
			}
			
			flowMatrix[2][1] = (1 - g.x) * (g.y);
			flowMatrix[1][2] = (g.x) * (1 - g.y);
			flowMatrix[2][2] = (g.x) * (g.y) / 1.1f;
			
			if(needHMirror)
				for(int i = 0; i < 3; i++)
				{
					float t = flowMatrix[i][0];
					flowMatrix[i][0] = flowMatrix[i][2];
					flowMatrix[i][2] = t;
				}
			
			if(needVMirror)
				for(int i = 0; i < 3; i++)
				{
					float t = flowMatrix[0][i];
					flowMatrix[0][i] = flowMatrix[2][i];
					flowMatrix[2][i] = t;
				}
			return true;
		}
		
		/**
		 * Packs the non-zero kernel entries (three at most) into flat index offsets and 1/128
		 * rates scaled by MoveRate. The (0.6, 0.8) kernel gives offset 64 rate 20, offset 1 rate 7
		 * and offset 65 rate 27. Unfilled slots keep rate 0, so they move nothing.
		 */
		private void translateFlowMatrix()
		{
			int k = 0;
			flowRateVector[0] = flowRateVector[1] = flowRateVector[2] = 0;
		
			for(int i = 0; i < 3; i++)
				for(int j = 0; j < 3; j++)
					if(flowMatrix[j][i] != 0)
					{
						flowOffsetVector[k] = (i - 1) + ((j - 1) * GridWidth);
						flowRateVector[k] = (int) ((flowMatrix[j][i] * MoveRate) * 128f);
						k++;
					}
		}
		
		public void Step()
		{			
			int[] H = heightMap;
			int[] T = tmpHeightMap;
			boolean[] W = wallMap;
			
			int i, j, h, dy, dyd, loss;	
			
			// T starts as a copy, so diffusion reads only the untouched H and the result does not
			// depend on scan order.
			for(i = 0; i < GridSize; i++)
				T[i] = H[i];
					
			for(i = PlayingAreaMinIndex; i < PlayingAreaEndIndex; i++)
			{
				if(W[i])
					continue;
			
				if((h = H[i]) > MinWaterLevel) 
				{
					// Each side neighbour gets 13/128 of the excess, and each diagonal gets 98/128
					// of that share. For a height of 20000, dy = 1015 and dyd = 777. The cell
					// loses exactly what its open neighbours receive, so fluid is conserved.
					dy = (((H[i] - MinWaterLevel) * DiffusionRate)) >> 7;
					dyd = (dy * DiagonalCoeff) >> 7;
					loss = 0;
					
					j = i - (GridWidth + 1);
										
					if( ! W[j]) 
					{
						T[j] += dyd; loss += dyd;
					}
						
					j = i - (GridWidth - 1);
										
					if( ! W[j]) 
					{
						T[j] += dyd; loss += dyd;
					}
						
					j = i + (GridWidth - 1);
										
					if( ! W[j]) 
					{
						T[j] += dyd; loss += dyd;
					}
						
					j = i + (GridWidth + 1);
										
					if( ! W[j]) 
					{
						T[j] += dyd; loss += dyd;
					}
						
					j = i - GridWidth;
										
					if( ! W[j]) 
					{
						T[j] += dy; loss += dy;
					}
						
					j = i - 1;
										
					if( ! W[j]) 
					{
						T[j] += dy; loss += dy;
					}
						
					j = i + 1;
										
					if( ! W[j]) 
					{
						T[j] += dy; loss += dy;
					}
						
					j = i + GridWidth;
										
					if( ! W[j]) 
					{
						T[j] += dy; loss += dy;
					}
						
					T[i] -= loss;
				}
			}
			
			// T keeps the diffused heights as the read-only snapshot for the tilt pass, which
			// writes into H.
			for(i = 0; i < GridSize; i++)
				H[i] = T[i];
		
			if(calculateFlowMatrix())
			{
				int dydc, flowNBOffset0, flowNBRate0, flowNBOffset1, flowNBRate1, flowNBOffset2, flowNBRate2;
				
				translateFlowMatrix();
				
				flowNBOffset0 = flowOffsetVector[0];
				flowNBOffset1 = flowOffsetVector[1];
				flowNBOffset2 = flowOffsetVector[2];
				flowNBRate0 = flowRateVector[0];
				flowNBRate1 = flowRateVector[1];
				flowNBRate2 = flowRateVector[2];
								
				for(i = PlayingAreaMinIndex; i < PlayingAreaEndIndex; i++)
				{
					if(W[i])
						continue;
					
					dy = T[i] - MinWaterLevel;
					if(dy > 0)
					{						
						loss = 0;			
						
						j = i + flowNBOffset0;
						
						if( ! W[j])
						{
							dydc = (dy * flowNBRate0) >> 7;
							H[j] += dydc;
							loss += dydc;
						}
						
						j = i + flowNBOffset1;
						
						if( ! W[j])
						{
							dydc = (dy * flowNBRate1) >> 7;
							H[j] += dydc;
							loss += dydc;
						}
						
						j = i + flowNBOffset2;
						
						if( ! W[j])
						{
							dydc = (dy * flowNBRate2) >> 7;
							H[j] += dydc;
							loss += dydc;
						}
						
						H[i] -= loss;
					}
				}
			}
		}
		
		public void SetTilt(float x, float y)
		{
			tiltGradientNorm.x = x;
			tiltGradientNorm.y = y;
		}
		
		public PointF GetTilt()
		{
			return tiltGradientNorm;
		}
		
		public void AddSource(FluidPort s)
		{
			if(!sources.contains(s))
				sources.add(s);
		}
		
		public void RemoveSource(FluidPort s)
		{
			sources.remove(s);
		}
		
		public boolean HasSource(FluidPort s)
		{
			return sources.contains(s);
		}
		
		/**
		 * The collision amount is split by integer division among owned ports with a positive
		 * rate. A quarter of each share (ReturnRate 32/128) is banked in that port's ReturnBuffer.
		 * Then every owned port, drains included, adds its GenerationRate plus the whole buffer,
		 * which empties it. With 4000 and two sources each banks 500, so a rate-100000 source adds
		 * 100500. The height at a port is clamped at 0.
		 */
		public void MilkSources(int additionalAmount)
		{			
 			//Milking sources.
 			int noSources = 0;
 			for(FluidPort s : sources)
 				if(s.GenerationRate > 0)
 					noSources++;

 			int da = 0;
 			if(noSources > 0)
 				da = (additionalAmount / noSources);
 			for(FluidPort s : sources)
 				if(s.GenerationRate > 0)
 					s.ReturnBuffer += (da * ReturnRate) >> 7;
 			for(FluidPort s : sources)
 			{
 				int dLevel = s.GenerationRate;
 				if(s.ReturnBuffer > 0)
 				{
 					int d = (s.ReturnBuffer * RegenerationRate) >> 7;
 					s.ReturnBuffer -= d;
 					dLevel += d;
 				}
 				
 				int h = heightMap[s.Location.y * GridWidth + s.Location.x];
  				h += dLevel;
  				if(h < 0)
  					h = 0;
  				heightMap[s.Location.y * GridWidth + s.Location.x] = h;
 			}
		}
		
		public int[] GetHeightMap()
		{
			return heightMap;
		}
		
		public int GetSourceCount()
		{
			return sources.size();
		}
	}
	
	
	private Vector<FluidPort> ports;
	private Vector<Blob> blobs;
	private Bitmap source;
	private Bitmap drain;
	private int[] pixels;
	private Bitmap gridBitmap;
	/**
	 * Total removed from each blob by the latest collision; both blobs then milk this same amount.
	 */
	private int debt;
	
	private int[] tmpHeightMap;
	private boolean[] wallMap;
	
	public Game(Context context, String map)
	{
		ports = new Vector<FluidPort>();
		blobs = new Vector<Blob>();
		source = BitmapFactory.decodeResource(context.getResources(), R.drawable.source);
		drain = BitmapFactory.decodeResource(context.getResources(), R.drawable.drain);
		pixels = new int[GridSize];
		gridBitmap = Bitmap.createBitmap(GridWidth, GridHeight, Bitmap.Config.RGB_565);
		tmpHeightMap = new int[GridSize];
		wallMap = new boolean[GridSize];
		
		ParseMap(map);
	}
	
	/**
	 * Returns the index of a blob owning no ports, checking blob 0 first, or -1 while both hold
	 * one.
	 */
	public int EndGameCheck()
	{
		if(blobs.size() < 2)
			return -1;
		
		if(blobs.elementAt(0).GetSourceCount() == 0)
			return 0;
		
		if(blobs.elementAt(1).GetSourceCount() == 0)
			return 1;
		
		return -1;
	}
	
	/**
	 * Where both blobs have fluid, removes the smaller height from both. For example, a = 15000
	 * and b = 12000 leave 3000 and 0 and add 12000 to debt.
	 */
	private void collideBlobs()
	{
		if(blobs.size() != 2)
			return;
		int[] A = blobs.elementAt(0).GetHeightMap();
		int[] B = blobs.elementAt(1).GetHeightMap();

		debt = 0;
		
		for(int i = PlayingAreaMinIndex; i < PlayingAreaEndIndex; i++)
		{
			int a = A[i];
			int b = B[i];
			
			int x = a < b ? a : b;
			
			if(x != 0)
			{
				A[i] = a - x;
				B[i] = b - x;
				
				debt += x;
			}
		}
	}
	
	/**
	 * Hands each port to the blob standing highest on it once that height reaches MinWaterLevel.
	 * Blobs at least that high gain the port and the rest lose it, so a tie leaves both owning it.
	 * If no blob is high enough, ownership stays unchanged.
	 */
	private void updatePorts()
	{
		for(FluidPort p : ports)
		{
			int highestThere = 9999;
			for(Blob b : blobs)
			{
				int h = b.GetHeightMap()[p.Location.y * GridWidth + p.Location.x];
				if(h > highestThere)
					highestThere = h;
			}
			if(highestThere >= MinWaterLevel)
				for(Blob b : blobs)
				{
					if(b.GetHeightMap()[p.Location.y * GridWidth + p.Location.x] >= highestThere)
						b.AddSource(p);
					else
						b.RemoveSource(p);
				}
		}
	}
	
	/**
	 * Collision must set debt before the blobs milk it, and ports move only after both blobs have
	 * stepped.
	 */
	public void doStep()
	{
		collideBlobs();
		for(Blob b : blobs)
		{
			b.MilkSources(debt);
			b.Step();
		}
		
		updatePorts();
	}
	
	public void SetTilt(int player, float x, float y)
	{
		blobs.elementAt(player).SetTilt(x, y);
	}
	
	private void buildWallAround()
	{
		for(int i = 0; i < GridHeight; i++)
		{
			wallMap[i * GridWidth + 0] = true;
			wallMap[i * GridWidth + GridWidth-1] = true;
		}
		
		for(int i = 0; i < GridWidth; i++)
		{
			wallMap[i + 0] = true;
			wallMap[i + (GridSize - GridWidth)] = true;
		}
	}
	
	private boolean isInGrid(int x, int y)
	{
		return x >= 0 && x < GridWidth && y >= 0 && y < GridHeight;
	}
	
	/**
	 * Expects an ignored first token, the port and wall counts, and the red and blue start port
	 * indices. Then come x y rate per port and x y per wall; e.g. "m 1 0 0 0 5 5 100000" gives one
	 * port that both blobs start on. Malformed numbers also surface as IllegalArgumentException,
	 * since NumberFormatException extends it.
	 */
	public void ParseMap(String map)
	{
		ports.clear();
		blobs.clear();
		
		for(int i = 0; i < GridSize; i++)
			wallMap[i] = false;
		
		String tokens[] = map.split("\\s");
		int nextToken = 0;
		if(tokens.length < 5)
			throw new IllegalArgumentException("Invalid map");
		// the first token is not used
		nextToken++;
		int numPorts = Integer.parseInt(tokens[nextToken++]);
		int numWalls = Integer.parseInt(tokens[nextToken++]);
		int redStart = Integer.parseInt(tokens[nextToken++]);
		int blueStart = Integer.parseInt(tokens[nextToken++]);
		
		if(numPorts < 0 || numWalls < 0
				|| tokens.length < 5L + 3L * numPorts + 2L * numWalls
				|| redStart < 0 || redStart >= numPorts
				|| blueStart < 0 || blueStart >= numPorts)
			throw new IllegalArgumentException("Invalid map");
		
		for(int i = 0; i < numPorts; i++)
		{
			FluidPort f = new FluidPort();
			f.Location = new Point();
			f.Location.x = Integer.parseInt(tokens[nextToken++]);
			f.Location.y = Integer.parseInt(tokens[nextToken++]);
			f.GenerationRate = Integer.parseInt(tokens[nextToken++]);
			if(!isInGrid(f.Location.x, f.Location.y))
				throw new IllegalArgumentException("Invalid map");
			ports.add(f);
		}
		
		buildWallAround();
		for(int i = 0; i < numWalls; i++)
		{
			int x = Integer.parseInt(tokens[nextToken++]);
			int y = Integer.parseInt(tokens[nextToken++]);
			if(!isInGrid(x, y))
				throw new IllegalArgumentException("Invalid map");
			wallMap[y * GridWidth + x] = true;
		}
		
		// Both blobs get the same wall and scratch arrays; Draw shows blob 0 in red and blob 1 in
		// blue.
		blobs.add(new Blob(wallMap, tmpHeightMap));
		blobs.add(new Blob(wallMap, tmpHeightMap));
		
		blobs.elementAt(0).AddSource(ports.elementAt(redStart));
		blobs.elementAt(1).AddSource(ports.elementAt(blueStart));
	}

	/**
	 * Each channel is the height >> 7, saturating above 0x7F00, so 16384 gives 0x80, and walls are
	 * white. The bitmap is scaled 5x to 320 x 480, and port icons are shifted 3 pixels to centre
	 * on their cell.
	 */
	public void Draw(Canvas canvas)
	{
		int hmA, hmB;
		int n = GridSize;
		
		int[] heightMapA = blobs.elementAt(0).GetHeightMap();
		int[] heightMapB = blobs.elementAt(1).GetHeightMap();
		
		for(int i = 0; i < n; i++)
		{
            if( ! wallMap[i])
            {
            	hmA = heightMapA[i];
            	if(hmA < 0)
            		hmA = 0xFF000000;
            	else if(hmA > 0x7F00)
            		hmA = 0xFFFF0000;
            	else
            		hmA = 0xFF000000 | ((hmA << 9) & 0x00FF0000);
            	
            	hmB = heightMapB[i];
            	if(hmB < 0)
            		hmB = 0xFF000000;
            	else if(hmB > 0x7F00)
            		hmB = 0xFF0000FF;
            	else
            		hmB = 0xFF000000 | ((hmB >> 7) & 0x000000FF);
            	
                pixels[i] = hmA | hmB;
            }
            else
            {
                pixels[i] = 0xFFFFFFFF;
            }            
		}
	
		gridBitmap.setPixels(pixels, 0, GridWidth, 0, 0, GridWidth, GridHeight);
		canvas.drawBitmap(gridBitmap, null, new Rect(0, 0, GridWidth * 5, GridHeight * 5), null);
		
		for(FluidPort p : ports)
		{
			if(p.GenerationRate > 0)
				canvas.drawBitmap(source, p.Location.x * 5 - 3, p.Location.y * 5 - 3, null);
			else
				canvas.drawBitmap(drain, p.Location.x * 5 - 3, p.Location.y * 5 - 3, null);
		}
	}
}
