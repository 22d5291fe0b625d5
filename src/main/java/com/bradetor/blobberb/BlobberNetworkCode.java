/*
 * Keeps one TCP connection to the main host on port 13337 for a game session, using a line-based
 * text protocol. The constructor starts a thread that connects and then reads lines, turning GAME,
 * S and START messages into listener calls. Outgoing commands are queued onto a single writer
 * thread. Every listener call, errors included, is posted to the activity's UI thread. Cancel
 * stops the read loop and queues a final CANCEL line and the socket close behind any pending
 * writes. Spaces in names are sent as underscores and turned back into spaces on receipt.
 */
package com.bradetor.blobberb;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BlobberNetworkCode implements Runnable {
	private BufferedReader r;
	private BufferedWriter w;
	private Socket sock;
	/**
	 * Cleared by Cancel. The read loop checks it between lines, and run uses it to tell a
	 * requested close from a failure.
	 */
	private boolean running;
	private Thread thr;
	private OnBlobberNetworkCodeListener listener;
	private Activity activity;
	// Writes lines one at a time, in the order they were given, on a thread that ends when idle.
	private Executor writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	/**
	 * Connecting starts at once. Write does nothing until the socket exists and is connected, so
	 * lines sent earlier are not queued.
	 */
	public BlobberNetworkCode(OnBlobberNetworkCodeListener alistener, Activity aactivity) {
		listener = alistener;
		activity = aactivity;
		thr = new Thread(this);
		running = true;
		thr.start();
	}

	/**
	 * Spaces become underscores so the name stays one whitespace-separated field after the hashed
	 * device id.
	 */
	public void SendHello(String playerName) {
		String plr = playerName.replace(' ','_'); // Replacing spaces
		Write("HELLO " + BlobberCommon.GetIMEI(activity) + " " + plr);
	}

	public void SendPreferences(String opponentName, String mapName) {
		String opp = opponentName.replace(' ', '_');
		String map = mapName.replace(' ', '_');		
		// An empty opponent or map is sent as "?". For example, ("two words", "") sends "WANNAPLAY
		// two_words ?".
		Write("WANNAPLAY " + (opp.equals("") ? "?" : opp) + " "
				+ (map.equals("") ? "?" : map));
				}
	
	public void SendTilt(long step, float x, float y) {
		// Sends "R <step> <x> <y>", for example step 5 with 0.5 and -1.0 as "R 5 0.5 -1.0".
		Write("R " + String.valueOf(step) + " " + String.valueOf(x) + " "
				+ String.valueOf(y));
	}
	
	public void SendEndGame(int winner) {
		Write("ENDGAME " + String.valueOf(winner));
	}

	/**
	 * Errors reach the listener on the UI thread, like every other listener call.
	 */
	private void ErrorResp(final String msg) {
		activity.runOnUiThread(new Runnable() {			
			public void run() {
				listener.onBlobberNetworkCodeError(msg);
			}
		});
	}
	
	/**
	 * Lines are queued in call order. The connection is checked again inside the task, because the
	 * socket may close before the task runs.
	 */
	public void Write(final String s) {
		if (sock != null && sock.isConnected()) {
		synchronized (this) {
			writer.execute(new Runnable() {
				
				@Override
				public void run() {
						// Locking sock keeps lines and Cancel's close from interleaving.
						synchronized (sock) {
						try {
							if (sock != null && sock.isConnected()) {
								w.write(s + "\n");
								w.flush();
							}
						} catch (IOException e) {
							ErrorResp(e.getMessage());
							e.printStackTrace();
						}
					}
				}
			});
		}
		}
	}

	private void Parse(final String s) {
		if (s == null)
			return;

		String[] ss = s.split("\\s");
		if (ss.length == 0)
			return;

		// GAME <opponent> <number> <map...>: the words from index 3 on are rejoined, each followed
		// by a space, into mapstr, while mapname is only the word at index 3. For example, "GAME
		// A_B 2 m1 x" gives opponent "A B", number 2, mapname "m1" and mapstr "m1 x ".
		if (ss[0].equals("GAME")) {
			if (ss.length < 4)
				return;
			final StringBuilder map = new StringBuilder();
			for (int i = 3; i < ss.length; i++) {
				map.append(ss[i]);
				map.append(" ");
			}
			final String mapstr = map.toString();
			final String oppname = ss[1].replace('_', ' ');
			// A non-numeric player number throws NumberFormatException. run catches it and skips
			// only this line.
			final int mynumber = Integer.parseInt(ss[2]);
			final String mapname = ss[3].replace('_', ' ');
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					listener.onBlobberNetworkCodeStart(oppname,mapname,mynumber,mapstr);
				}
			});

		} else {
			// S lines need seven fields. Field 1 is not read, field 2 is the step, and fields 3 to
			// 6 are the two x,y pairs.
			if (ss[0].equals("S")) {
				if (ss.length < 7)
					return;
				final int targetstep = Integer.parseInt(ss[2]);
				final float x1 = Float.parseFloat(ss[3]);
				final float y1 = Float.parseFloat(ss[4]);
				final float x2 = Float.parseFloat(ss[5]);
				final float y2 = Float.parseFloat(ss[6]);
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						listener.onBlobberNetworkCodeStep(targetstep, x1, y1, x2, y2);						
					}
				});
			} else {
				// START carries no fields and calls the no-argument start callback. Lines with any
				// other first word are ignored.
				if (ss[0].equals("START")) {
					activity.runOnUiThread(new Runnable() {			
						public void run() {
							listener.onBlobberNetworkCodeStart();
						}
					});
				}
			}
		}
	}

	/**
	 * Interrupting does not end a socket read that is blocked. The close queued below ends it with
	 * an exception, and run does not report that exception because running is false.
	 */
	public void Cancel() {		
			running = false;
			thr.interrupt();
			// If the connect thread has not created the socket yet, nothing is sent or closed
			// here.
			if (sock != null) {
				// CANCEL is written after the lines before it and then the socket closed.
				writer.execute(new Runnable() {
					@Override
					public void run() {
						try {
							synchronized (sock) { // Closing socket, will wait finishing writes and other non-read operations for safety
							if (sock.isConnected()) {
								w.write("CANCEL\n");
								w.flush();
							}
							sock.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});
			}
	}

	@Override
	public void run() {
		try {
			synchronized (this) { // Creating a socket
			sock = new Socket();
			// Waits at most 10000 ms for the connection to open.
			sock.connect(new InetSocketAddress(BlobberCommon.host,13337), 10000);
			r = new BufferedReader(new InputStreamReader(sock.getInputStream()));
			w = new BufferedWriter(new OutputStreamWriter(sock.getOutputStream()));
			// Calling listener
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					listener.onBlobberNetworkCodeConnected();
				}
			});
		}
			// Main listener loop
			while (running) {
				String s = r.readLine();
				if (s == null) // the server closed the connection
					throw new IOException("Connection closed");
				try {
					// A malformed number in one line skips that line without dropping the
					// connection.
					Parse(s); // Returned strings parser
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} catch (UnknownHostException e) {
			// An unknown host is reported even after Cancel, unlike other I/O failures.
			ErrorResp(e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			// Closing the socket on Cancel ends the read with an exception, which is no error.
			if (running)
				ErrorResp(e.getMessage());
			e.printStackTrace();
		}
	}
}
