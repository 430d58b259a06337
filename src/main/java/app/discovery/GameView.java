/*
 * Runs the multiplayer lobby panel on both ends of a connection. The host holds up to three guest
 * sockets in cacheRef2 to cacheRef4, each with its own reader thread, while the other end reads
 * the host through cacheRef1. The readers exchange underscore-separated text messages (foto, stol,
 * game, invi, play, over) and pass UI work to the main looper. The phase field decides which
 * button ids and messages take effect. The host's play request goes to each guest in turn and
 * waits for that guest's over reply through the shared sortOrder counter before opening its own
 * game view.
 */
package app.discovery;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.game.board.BoardView;
import app.game.board.DurakUiHelper;
import app.game.board.MainActivity;
import app.game.board.R;
import app.game.board.popups.SlidePanel;
import app.game.board.tiles.AnimatedCursorView;
import app.game.board.tiles.DeviceListView;
import app.game.board.tiles.InfoTile;
import app.game.board.tiles.Strings;
import app.game.board.tiles.VoicePlayer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

/**
 * Multiplayer lobby panel: connects the players, shows the table and starts the game.
 *
 * Phases (phase field):
 *   5 = Start screen
 *   6 = Host side, before the table is opened
 *   7 = Lobby, waiting for the game to start
 *   8 = Host side, table open and ready to deal
 *
 * Connection types:
 *   1 = Bluetooth
 *   2 = Internet
 *   3 = Wi-Fi
 */
public class GameView extends SlidePanel
{
    /**
     * Lobby state, 5 to 8 as listed above. onClick and the message handlers check it before
     * acting, and onPlayMessage ignores play messages while it is below 7.
     */
    int phase = 5;
	/**
	 * Player count from the last stol message. When it rises, a guest plays the knock sound and
	 * the host resends the rules; below 4 it forces twoVsTwo off.
	 */
	private int playerCount = 0;
	Thread acceptThread = null;
	Thread connectThread = null;
	/**
	 * One reader per socket: readerThread1 reads cacheRef1, and readerThread2 to readerThread4
	 * read cacheRef2 to cacheRef4. Each loop keeps running only while its field still holds that
	 * thread, so other code stops a reader by nulling the field.
	 */
	Thread readerThread1  = null;
	private Thread readerThread2  = null;
	private Thread readerThread3  = null;
	private Thread readerThread4  = null;
	/**
	 * Set by onPlayMessage just before it calls onHide, so that onHide leaves the sockets open for
	 * the game view that follows.
	 */
	boolean keepSession = false;
	private int connectionType;
	/**
	 * Seat names used by the host. sendSelection removes the first character of each before
	 * listing it, and sendPlayRequest sends them whole.
	 */
	String nameOne = "";
	String nameTwo = "";
	String nameThree = "";
	String nameFour = "";
	/**
	 * Guest photos decoded from foto replies: photo1 from cacheRef2, photo2 from cacheRef3 and
	 * photo3 from cacheRef4. onPlayMessage copies them onto the matching pile views.
	 */
	private Bitmap photo1 = null;
	private Bitmap photo2 = null;
	private Bitmap photo3 = null;
	private Bitmap icon;
	private TextView playerListTop;
	private TextView playerListBottom;
	private InfoTile rulesButton;
	private InfoTile soundButton;
	private InfoTile playButton;
	protected InfoTile cancelButton;
	private InfoTile hintButton;
	DeviceListView board;
	AnimatedCursorView statusIndicator;

	/**
	 * Written by onStateChanged; onInviteMessage also sets pending when it cannot show an invite
	 * yet.
	 */
	boolean connected;
	boolean pending;

	/**
	 * Lays out every control in ninths of the panel width. For a width of 900, tileW is 100 and
	 * pad is 50. The three button rows sit at rowEnd, rowEnd plus 1.2 margins and rowEnd plus 2.4
	 * margins, where rowEnd is pad plus 3.4 margins above the bottom. Leftover sockets and
	 * Bluetooth are shut down before the start screen is posted.
	 */
	GameView(int connection)
	{
		super(2);
		try
		{
			float w = getWidth();
			float h = getHeight();
			float tileW = w/9;
			float pad = tileW/2;
			float rowEnd = h-pad- DurakUiHelper.marginLarge*3- DurakUiHelper.marginLarge /5f*2;
			playerListTop = DurakUiHelper.addTextView(null, pad, tileW*3, tileW*2.8f, tileW*4.5f, "", 6, true);
			playerListBottom = DurakUiHelper.addTextView(null, tileW*3.5f, tileW, tileW*5, tileW*4f, "", 6, true);
			board = DurakUiHelper.addViewWrapper(null, this, tileW*3.5f, tileW, tileW*5, (float)(h-tileW*1.5-DurakUiHelper.marginLarge*1.2));
			rulesButton = DurakUiHelper.addButton(null, this, tileW*3.5f, rowEnd, tileW*4, DurakUiHelper.marginLarge,17, R.drawable.but_1);
			soundButton = DurakUiHelper.addButton(null, this, tileW*3.5f, rowEnd+ DurakUiHelper.marginLarge*1.2f, tileW*4, DurakUiHelper.marginLarge, DurakUiHelper.transferRules?16:15, R.drawable.but_2);
			hintButton = DurakUiHelper.addButton(null, this, tileW*7.5f+ DurakUiHelper.marginLarge /9f, rowEnd+ DurakUiHelper.marginLarge*1.2f, DurakUiHelper.marginLarge, DurakUiHelper.marginLarge,3,  R.drawable.but_r);
			playButton = DurakUiHelper.addButton(null, this, tileW*3.5f, rowEnd+ DurakUiHelper.marginLarge*1.2f+ DurakUiHelper.marginLarge*1.2f, tileW*4, DurakUiHelper.marginLarge,1, R.drawable.but_1);
			cancelButton = DurakUiHelper.addButton(null, this, tileW*7.5f+ DurakUiHelper.marginLarge /9f, rowEnd+ DurakUiHelper.marginLarge*1.2f+ DurakUiHelper.marginLarge*1.2f, DurakUiHelper.marginLarge, DurakUiHelper.marginLarge,2,  R.drawable.but_r);
			statusIndicator = DurakUiHelper.addPromptView(null, tileW*7.5f+ DurakUiHelper.marginLarge /4f, rowEnd+ DurakUiHelper.marginLarge*1.2f+ DurakUiHelper.marginLarge*1.2f+ DurakUiHelper.marginLarge /4f, DurakUiHelper.marginLarge/2f, DurakUiHelper.marginLarge/2f);
			DurakUiHelper.twoVsTwo = false;


			GameConnection.closeAllSockets();
			BluetoothPanel.disableBluetooth();
			showStartScreen();
			connectionType = connection;
			DurakUiHelper.connectionMode = connection;
		}
		catch(Throwable th){
			DurakUiHelper.logDebug("dJ_", th.getMessage());
		}
	}
	@Override
	public void onDraw(Canvas can)
	{
		try
		{
			super.onDraw(can);
			// The icon is decoded once, on the first draw, from the connection type. It stays null
			// for any type other than 1, 2 or 3.
			if(null==icon)
			{
				switch(connectionType)
				{
					case 1: icon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_btoo);break;
					case 2: icon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_inet);break;
					case 3: icon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_wifi);break;
				}
			}
			// The icon fills a square from one to two and a half ninths of the width; a width of
			// 900 gives the rectangle 100,100 to 250,250.
			float unit = getWidth()/9f;
			int p = (int)unit;
			int s = (int)(unit*2.5);
			bounds.set(p, p, s, s);
			can.drawBitmap(icon, null, bounds, null);
			// The start and pre-table screens show only the icon; the two text lines appear only
			// in phases 7 and 8.
			if(5==phase||6==phase) return;
			paint.setTypeface(Typeface.DEFAULT);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(DurakUiHelper.baseSize);
			paint.setColor(0xffffe0b0);
			// The first text baseline is pad plus 2.8 margins above the bottom, and the second
			// line is 1.2 margins lower, the same step as the button rows.
			float y = (float)(getHeight()-unit/2-DurakUiHelper.marginLarge*2.8);
			can.drawText(Strings.get(48),
					unit,
					y, paint);
			can.drawText(Strings.get(10),
					unit,
					(float)(y+ DurakUiHelper.marginLarge*1.2), paint);
		}
		catch(Throwable th){
			DurakUiHelper.logDebug("djd", th.getMessage());
		}
	}
	/**
	 * Resets to phase 5 with an empty player list and the play tile showing 1. The work is posted
	 * to the main looper so that reader threads can call this method.
	 */
	void showStartScreen()
	{
		Handler h = new Handler(getContext().getMainLooper());
		h.post(new Runnable()
		{
			public void run()
			{
				try
				{
					playerCount = 0;
					phase = 5;
					removeAllViews();
					addView(playerListTop);
					playerListTop.setText("");
					addView(board);
					board.clearItems();
					addView(playButton);
					playButton.setValue(1);
					addView(statusIndicator);
				}
				catch(Throwable th)
				{
					DurakUiHelper.logDebug("djls", th.getMessage());
				}
			}
		});
	}
	/**
	 * Stops the indicator, shows message 57 and hands control back through both enable hooks.
	 */
	void abort()
	{
		setStatusVisible(false);
		DurakUiHelper.showMessageById(57, 1);
		setControlsEnabled(true);
		setPanelEnabled(true);
	}
	// Hook for subclasses.
	void setControlsEnabled(boolean enable)
	{

	}
	// Hook for subclasses.
	void setPanelEnabled(boolean enable)
	{
	}
	/**
	 * Answers a foto request on the given socket with the saved avatar, scaled to avatarSize. If
	 * the file is missing, cannot be decoded or anything throws, it falls through and sends
	 * foto_0; readers treat that as no photo because the byte after foto_ is '0'.
	 */
	void sendPhoto(Object socket)
	{
		try
		{
			File file = new File(getContext().getFilesDir(), "foto.png");
			if(file.exists())
			{
				Bitmap foto = DurakUiHelper.loadScaledFile(file.getAbsolutePath(), DurakUiHelper.avatarSize, DurakUiHelper.avatarSize);
				if(null!=foto)
				{
					GameConnection.sendPhoto("foto_", 5, foto, socket);
					return;
				}
			}
		}
		catch(Throwable th)
		{
			DurakUiHelper.logDebug("djmf", th.getMessage());
		}
        sendMessage("foto_0");
	}
	/**
	 * Posts to the game board's main looper rather than this view's, so reader threads can call
	 * it.
	 */
	void setStatusVisible(final boolean visible)
	{
		Handler h = new Handler(DurakUiHelper.gameBoard.getContext().getMainLooper());
		h.post( new Runnable()
		{
			public void run()
			{
				try
				{
					statusIndicator.setAnimating(visible);
				}
				catch(Throwable th)
				{
                    DurakUiHelper.logDebug("dJ_Sp", th.getMessage());
				}
			}
		});
	}
	@Override
	public void onClick(View caller, int id)
	{
		try
		{
			// The ids handled here are the same numbers the tiles receive at creation or through
			// setValue: 1 to 3, 10, 15 to 18 and 40.
			switch(id)
			{
				// Host only, phase 8. The hint tile, which shows 3, is set to 1 before the play
				// request thread starts.
				case 3:
					if(phase!=8) return;
					hintButton.setValue(1);
					sendPlayRequest();
					break;
				// Opens the table. This is allowed only from phase 6; it moves to phase 8, which
				// enables the rule toggles and the play request, and shows the host lobby.
				case 2:
					if(phase!=6) return;
					setPanelEnabled(false);
					phase=8;
					cancelButton.setValue(1);
					showLobby();
					break;
				// Handles the value that setMessage puts on the play tile: it returns the tile to
				// 1 and restarts the status indicator.
				case 10:
					playButton.setValue(1);
					setStatusVisible(true);
					break;
				case 15:
				case 16:
					if(phase!=8) return;
					// Pressing the button showing 15 turns transferRules on, and the button then shows 16;
					// 16 does the reverse.
					DurakUiHelper.transferRules = 15==id;
					((InfoTile)caller).setValue(DurakUiHelper.transferRules?16:15);
					sendGameState();
					break;
				// Pressing 17 turns twoVsTwo on and shows 18; pressing 18 does the reverse. It
				// needs four players, and onStolMessage turns it off again when the count drops
				// below four.
				case 17:
				case 18:
					if(phase!=8) return;
					if(playerCount<4) return;
					DurakUiHelper.twoVsTwo = 18!=id;
					((InfoTile)caller).setValue(DurakUiHelper.twoVsTwo?18:17);
					sendGameState();
					break;
				// The play tile shows 40 in both lobby layouts, so pressing it there opens the
				// score overlay.
				case 40:
					DurakUiHelper.gameBoard.showScoreOverlay(true);
					break;


			}
		}
		catch(Throwable th)
		{
			DurakUiHelper.logDebug("djb", th.getMessage());
		}
	}
	@Override
	public void onHide()
	{
		try
		{
			// Each reader is interrupted and its field cleared. Clearing the field is what makes
			// its loop test fail once the current read returns.
			if(null!=readerThread1)
			{
				try
				{
					readerThread1.interrupt();
				}
				catch(Throwable ignored)
				{

				}
				finally
				{
					readerThread1 = null;
				}
			}
			if(null!=readerThread2)
			{
				try
				{
					readerThread2.interrupt();
				}
				catch(Throwable ignored)
				{

				}
				finally
				{
					readerThread2 = null;
				}
			}
			if(null!=readerThread3)
			{
				try
				{
					readerThread3.interrupt();
				}
				catch(Throwable ignored)
				{

				}
				finally
				{
					readerThread3 = null;
				}
			}
			if(null!=readerThread4)
			{
				try
				{
					readerThread4.interrupt();
				}
				catch(Throwable ignored)
				{

				}
				finally
				{
					readerThread4 = null;
				}
			}
			if(null!= statusIndicator) statusIndicator.setAnimating(false);
			setControlsEnabled(false);
			setPanelEnabled(false);
			// Sockets stay open only when onPlayMessage has set keepSession for the coming game.
			// Otherwise all sockets are closed, and Bluetooth is also switched off for connection
			// type 1.
			if(!keepSession)
			{
				GameConnection.closeAllSockets();
				if(1==connectionType) BluetoothPanel.disableBluetooth();
			}
		}
		catch(Throwable th)
		{
            DurakUiHelper.logDebug("djcl", th.getMessage());
		}
	}
	@Override
	protected void onStateChanged(boolean visible)
	{
		connected = visible;
		pending = true;
	}
	@Override
	public void setMessage(String message)
	{
		// Any non-empty message switches the play tile to 10; the text itself is not displayed
		// here.
		if(null!=message&&message.length()>0) playButton.setValue(10);
	}
	/**
	 * Builds the lobby layout on the main looper. Both sides get the player list, the two rule
	 * tiles and the play tile set to 40. Phase 8 adds the hint tile that sends the play request,
	 * and phase 7 shows the animated status indicator instead.
	 */
	void showLobby()
	{
		Handler h = new Handler(getContext().getMainLooper());
		h.post( new Runnable()
		{
			public void run()
			{
				try
				{
					// Both setStatusVisible calls in this method are posted in order, so in phase
					// 7 the indicator ends up running.
					setStatusVisible(false);
					removeAllViews();
					addView(playerListBottom);
					addView(rulesButton);
					rulesButton.setValue(17);
					addView(soundButton);
					addView(playButton);
					playButton.setValue(40);
					if(phase==8)
					{
						addView(hintButton);
						hintButton.setValue(3);
					}
					if(phase==7)
					{
						addView(statusIndicator);
						setStatusVisible(true);
					}
				}
				catch(Throwable th)
				{
                    DurakUiHelper.logDebug("djss", th.getMessage());
				}
			}
		});
	}
	/**
	 * Reader for cacheRef1. It answers foto requests with this device's photo and dispatches invi,
	 * stol and game messages. A play message is acknowledged with over, the game view is opened,
	 * and the loop ends.
	 */
	void startReader1()
	{
		// Clearing the field first makes any older reader's loop test fail, so only one reader per
		// socket keeps dispatching.
		if(null!=readerThread1)
		{
			readerThread1.interrupt();
			readerThread1 = null;
		}
		readerThread1 = new Thread()
		{
			public void run()
			{
				try
				{
					if(null==DurakUiHelper.cacheRef1)
					{
                        DurakUiHelper.logError("djr1", "so1_mo_" +connectionType);
						return;
					}
					InputStream ins;
					OutputStream outs=null;
					try
					{
						if(1==connectionType)
						{
							// Bluetooth and plain sockets share no type here, so each branch casts
							// to the class that matches connectionType; both the Internet and
							// Wi-Fi types use Socket.
							if(!((BluetoothSocket)DurakUiHelper.cacheRef1).isConnected())
							{
                                DurakUiHelper.logError("djr12b", "con");
								return;
							}
							ins = ((BluetoothSocket)DurakUiHelper.cacheRef1).getInputStream();
							outs = ((BluetoothSocket)DurakUiHelper.cacheRef1).getOutputStream();
						}
						else
						{
							if(!((Socket)DurakUiHelper.cacheRef1).isConnected())
							{
                                DurakUiHelper.logError("djr12", "con");
								return;
							}
							ins = ((Socket)DurakUiHelper.cacheRef1).getInputStream();
							outs = ((Socket)DurakUiHelper.cacheRef1).getOutputStream();
						}
					}
					catch(Throwable th)
					{
                        DurakUiHelper.logException("djr13", th);
						return;
					}
					// The loop runs only while the field still points at this thread; setting the
					// field to null, or starting a new reader, ends the loop after the current
					// read returns.
					while(this== readerThread1)
					{
						byte[] bytes = GameConnection.readMessage(ins);
						// The last three bytes of each message are left out of the text, and a
						// text shorter than four characters is handled as a lost link. For
						// example, a seven-byte message gives c of 4.
						int c = (bytes.length-3);
						if(c<4)
						{
							// On loss the socket is closed. If this is still the current reader,
							// the panel returns to the start screen with message 45; the indicator
							// stops in either case.
							GameConnection.closeSocket(DurakUiHelper.cacheRef1);
							if(this== readerThread1)
							{
								readerThread1=null;
								showStartScreen();
								setControlsEnabled(true);
								setPanelEnabled(true);
								DurakUiHelper.showMessageById(45, 1);
							}
							setStatusVisible(false);
							return;
						}
						String[] arr = new String(bytes, 0, c).split("_");
						// A four-character text is a bare command. Only foto is answered here, by
						// sending the photo back on the same socket.
						if(c==4)
						{
							if("foto".compareTo(arr[0])==0) sendPhoto(DurakUiHelper.cacheRef1);
						}
						else if("invi".compareTo(arr[0])==0) onInviteMessage(arr);
						else if("stol".compareTo(arr[0])==0) onStolMessage(arr);
						else if("game".compareTo(arr[0])==0) onGameMessage(arr);
						else if("play".compareTo(arr[0])==0)
						{
							// The over reply lets the host's sendPlayRequest stop waiting and move
							// on. The loop then breaks, and the socket stays open because
							// onPlayMessage sets keepSession before onHide.
							GameConnection.sendBytes(false, "over".getBytes(), outs);
							onPlayMessage(arr);
							break;
						}
					}
				}
				catch(Throwable th)
				{
                    DurakUiHelper.logDebug("djr1", th.getMessage());
				}
			}
		};
		readerThread1.start();
	}
	/**
	 * Applies the host's rule flags on the main looper. For example, game_1_0 splits into game, 1
	 * and 0, giving transferRules true and twoVsTwo false, so the tiles show 16 and 17.
	 */
	void onGameMessage(final String[] arr)
	{
		Handler h = new Handler(DurakUiHelper.gameBoard.getContext().getMainLooper());
		h.post(new Runnable()
		{
			public void run()
			{
				try
				{
					if(arr.length<3)
					{
						DurakUiHelper.logError("dJ_Mg", "arr");
						return;
					}
					// Fields are "game", transferRules flag, twoVsTwo flag; only the first character of
					// each, '1' or not, counts.
					DurakUiHelper.transferRules = arr[1].charAt(0)=='1';
					DurakUiHelper.twoVsTwo = arr[2].charAt(0)=='1';
					rulesButton.setValue(DurakUiHelper.twoVsTwo ? 18:17);
					soundButton.setValue(DurakUiHelper.transferRules?16:15);
				}
				catch(Throwable th)
				{
                    DurakUiHelper.logDebug("djmg", th.getMessage());
				}
			}
		});
	}
	/**
	 * Host only: builds the seating list, sends it, and applies the same list locally. The host's
	 * own name comes first, then the names for cacheRef3, cacheRef4 and cacheRef2 in that order,
	 * each without its first character. With only cacheRef2 and cacheRef3 set, count rises from 1
	 * to 3 and the message is stol_3_host_nameTwo_nameOne_, with each guest name minus its first
	 * character.
	 */
	void sendSelection()
	{
		try
		{
			if(phase!=6&&phase!=8) return;
			StringBuilder sb = new StringBuilder(DurakUiHelper.userName+"_");
			int count = 1;
			if(null!=DurakUiHelper.cacheRef3)
			{
				sb.append(nameTwo.substring(1));
				sb.append("_");
				count=2;
			}
			if(null!=DurakUiHelper.cacheRef4)
			{
				sb.append(nameThree.substring(1));
				sb.append("_");
				count++;
			}
			if(null!=DurakUiHelper.cacheRef2)
			{
				sb.append(nameOne.substring(1));
				sb.append("_");
				count++;
			}
			String data = "stol_"+count+"_"+sb.toString();
            sendMessage(data);
            // Applying the same split list locally keeps the host's display in step with what the
            // guests receive.
            onStolMessage(data.split("_"));
		}
		catch(Throwable th)
		{
            DurakUiHelper.logException("djsd", th);
		}
	}
	// Sends a message to the other players; subclasses provide the transport.
	void sendMessage(String message)
	{
		// This base version always throws, so every path that reaches it relies on a subclass
		// override.
		throw new UnsupportedOperationException();
	}
	/**
	 * Host only, phase 8: broadcasts the two rule flags for onGameMessage to apply. For example,
	 * game_1_0 means transfer rules on and two-versus-two off.
	 */
	void sendGameState()
	{
		if(phase!=8) return;
		sendMessage("game"+(DurakUiHelper.transferRules?"_1_":"_0_")+(DurakUiHelper.twoVsTwo?"1":"0"));
	}
	/**
	 * Opens the game view for a play message, on the main looper and only from phase 7 or 8.
	 * arr[1] is the seat from 1 to 4 and picks the seat view; arr[2] to arr[5] go to showView, and
	 * arr[6] to arr[9] form the session string. String.split drops trailing empty fields, so an
	 * empty last name leaves only nine fields, which is why arr[9] is optional.
	 */
	void onPlayMessage(final String[] arr)
	{
		Handler h = new Handler(getContext().getMainLooper());
		h.post( new Runnable()
		{
			public void run()
			{
				try
				{
					if(phase<7) return;
					if(arr.length<9)
					{
                        DurakUiHelper.logError("djmp", "arr_"+arr.length);
						return;
					}
					int index = Integer.parseInt(arr[1]);
					if(index<1||index>4)
					{
                        DurakUiHelper.logError("djmp", "ind_"+index);
						return;
					}
					// keepSession must be set before onHide, which would otherwise close every
					// socket the new view needs; onHide also stops all readers.
					keepSession = true;
					GameView.this.onHide();
 					String session = arr[6]+"_"+arr[7]+"_"+arr[8]+"_"+(arr.length > 9 ? arr[9] : "")+"_";
					BoardView board = DurakUiHelper.gameBoard;
					GameConnection view;
 					switch(index)
					{
						case 1:
							view = new FirstSeatView(getContext(), connectionType, session);
							break;
						case 2:
							view = new SecondSeatView(getContext(), connectionType, session);
							break;
						case 3:
							view = new ThirdSeatView(getContext(), connectionType, session);
							break;
						case 4:
							view = new FourthSeatView(getContext(), connectionType, session);
							break;
						default:
							return;
					}
					((MainActivity)getContext()).showView(view, arr[2]+"_"+arr[3]+"_"+arr[4]+"_"+arr[5]);
					// For every connection type except Internet, guest photos are copied onto the
					// new board once it appears: pileView2, pileView3 and pileView4 receive them
					// rotated 270, 0 and 90 degrees.
					if(2!=connectionType)
					{
						new Thread()
						{
							public void run()
							{
								try
								{
									// Wait up to ~10s for the new game board to replace the old one
									for(int i=0; board==DurakUiHelper.gameBoard&&i<100; i++)
									{
										try{Thread.sleep(100);}catch(Throwable ignored){}
									}
									// If the wait ends without a new board, the images go onto
									// whichever board is current.
									Handler h = new Handler(getContext().getMainLooper());
									h.post( new Runnable()
									{
										@Override
										public void run()
										{
											try
											{
												if(null!=DurakUiHelper.cacheRef2&&null!= photo1) DurakUiHelper.gameBoard.pileView2.setImage(photo1, 270);
												if(null!=DurakUiHelper.cacheRef3&&null!= photo2) DurakUiHelper.gameBoard.pileView3.setImage(photo2, 0);
												if(null!=DurakUiHelper.cacheRef4&&null!= photo3) DurakUiHelper.gameBoard.pileView4.setImage(photo3, 90);
											}
											catch(Throwable th)
											{
                                                DurakUiHelper.logException("djmp3", th);
											}
										}
									});
								}
								catch(Throwable th)
								{
                                    DurakUiHelper.logException("djmp2", th);
								}
							}
						}.start();
					}
				}
				catch(Throwable th)
				{
                    DurakUiHelper.logException("djmp", th);
				}
			}
		});
	}
	/**
	 * Host-side reader for cacheRef2. It asks the guest for a photo, stores the reply in photo1
	 * and resends the rules. An over reply decrements sortOrder and ends the loop. When the link
	 * drops, the socket is closed and, if this is still the current reader, the seating list is
	 * rebuilt through sendSelection.
	 */
	void startReader2()
	{
		if(null!=readerThread2)
		{
			readerThread2.interrupt();
			readerThread2 = null;
		}
		readerThread2 = new Thread()
		{
			public void run()
			{
				try
				{
					if(null==DurakUiHelper.cacheRef2)
					{
                        DurakUiHelper.logError("djr2", "so2_mo_" +connectionType);
						return;
					}
					InputStream ins;
					OutputStream outs=null;
					try
					{
						if(1==connectionType)
						{
							if(!((BluetoothSocket)DurakUiHelper.cacheRef2).isConnected())
							{
                                DurakUiHelper.logError("djr22b", "con");
								return;
							}
							ins = ((BluetoothSocket)DurakUiHelper.cacheRef2).getInputStream();
							outs = ((BluetoothSocket)DurakUiHelper.cacheRef2).getOutputStream();
						}
						else
						{
							if(!((Socket)DurakUiHelper.cacheRef2).isConnected())
							{
                                DurakUiHelper.logError("djr22", "con");
								return;
							}
							ins = ((Socket)DurakUiHelper.cacheRef2).getInputStream();
							outs = ((Socket)DurakUiHelper.cacheRef2).getOutputStream();
						}
					}
					catch(Throwable th)
					{
                        DurakUiHelper.logException("djr23", th);
						return;
					}
					// The photo request goes out as soon as both streams are open.
					GameConnection.sendBytes(false, "foto".getBytes(), outs);
					while(this== readerThread2)
					{
						byte[] bytes = GameConnection.readMessage(ins);
						int c = (bytes.length-3);
						if(c<4)
						{
							GameConnection.closeSocket(DurakUiHelper.cacheRef2);
							if(this== readerThread2)
							{
								readerThread2=null;
								sendSelection();
							}
							return;
						}
						String[] arr = new String(bytes, 0, c).split("_");
						if(c==4)
						{
							if("over".compareTo(arr[0])==0)
							{
								// sendPlayRequest polls sortOrder for this change to learn that
								// the guest has answered.
								DurakUiHelper.sortOrder--;
								break;
							}
						}
						else if("foto".compareTo(arr[0])==0)
						{
							// Image bytes start after the five-character foto_ prefix and run to
							// the end of the text. For a 1003-byte message, c is 1000 and the
							// image is bytes 5 to 999; a '0' at index 5 is the no-photo reply.
							if(bytes[5]!='0') photo1 = BitmapFactory.decodeByteArray(bytes, 5,c-5);
							sendGameState();
						}
					}
				}
				catch(Throwable th)
				{
                    DurakUiHelper.logDebug("djr2", th.getMessage());
				}
			}
		};
		readerThread2.start();
	}
	/**
	 * Host only, phase 8: on a worker thread, sends play to each connected guest in the order
	 * cacheRef2, cacheRef3, cacheRef4, then opens its own view as seat 1. After each send it polls
	 * every 100 ms, up to 100 times, until that guest's reader decrements sortOrder on over. With
	 * cacheRef2 and cacheRef3 set, sortOrder starts at 3 and falls to 2, then to 1.
	 */
	void sendPlayRequest()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					if(phase!=8) return;
					// The starting value depends on which sockets exist: 3 with cacheRef2,
					// otherwise 2 with cacheRef4, otherwise 1.
					DurakUiHelper.sortOrder=1;
					if(null!=DurakUiHelper.cacheRef2) DurakUiHelper.sortOrder = 3;
					else if(null!=DurakUiHelper.cacheRef4) DurakUiHelper.sortOrder=2;
					// The message is the session key, then the host's flag digit joined to its
					// name, then nameOne, nameTwo and nameThree, all separated by underscores;
					// onPlayMessage splits it the same way.
					StringBuilder sb = new StringBuilder(DurakUiHelper.buildSessionKey());
					sb.append(DurakUiHelper.isMale?"_1":"_0");
					sb.append(DurakUiHelper.userName);
					sb.append("_");
					sb.append(nameOne);
					sb.append("_");
					sb.append(nameTwo);
					sb.append("_");
					sb.append(nameThree);
					String data = sb.toString();
                    int pos;
					if(null!=DurakUiHelper.cacheRef2)
					{
                        pos=DurakUiHelper.sortOrder;
						GameConnection.sendToSocket(false, ("play_2_"+data).getBytes(), DurakUiHelper.cacheRef2);
						int timeout=0;
						// A guest that never answers delays the next send by about ten seconds.
						while(pos== DurakUiHelper.sortOrder&&timeout<100)
						{
							try{Thread.sleep(100);}catch(Throwable ignored){}
							timeout++;
						}
					}
					if(null!=DurakUiHelper.cacheRef3)
					{
                        pos=DurakUiHelper.sortOrder;
						GameConnection.sendToSocket(false, ("play_3_"+data).getBytes(), DurakUiHelper.cacheRef3);
						int timeout=0;
						while(pos== DurakUiHelper.sortOrder&&timeout<100)
						{
							try{Thread.sleep(100);}catch(Throwable ignored){}
							timeout++;
						}
					}
					if(null!=DurakUiHelper.cacheRef4)
					{
                        pos = DurakUiHelper.sortOrder;
						GameConnection.sendToSocket(false, ("play_4_"+data).getBytes(), DurakUiHelper.cacheRef4);
						int timeout=0;
						while(pos== DurakUiHelper.sortOrder&&timeout<100)
						{
							try{Thread.sleep(100);}catch(Throwable ignored){}
							timeout++;
						}
					}
					// The host builds the same message with seat 1 and handles it locally.
					onPlayMessage(("play_1_" + data).split("_"));
				}
				catch(Throwable th)
				{
                    DurakUiHelper.logException("djps", th);
				}
			}
		}.start();
	}
	/**
	 * Host-side reader for cacheRef3; it works like startReader2 but stores photo2. Losing this
	 * guest ends the whole table: the cacheRef2 and cacheRef4 sockets are closed, their reader
	 * fields are cleared, and the host returns to the start screen with message 45.
	 */
	void startReader3()
	{
		if(null!=readerThread3)
		{
			readerThread3.interrupt();
			readerThread3 = null;
		}
		readerThread3 = new Thread()
		{
			public void run()
			{
				try
				{
					if(null==DurakUiHelper.cacheRef3)
					{
                        DurakUiHelper.logError("djr3", "so3_mo_" +connectionType);
						return;
					}
					InputStream ins;
					OutputStream outs=null;
					try
					{
						if(1==connectionType)
						{
							if(!((BluetoothSocket)DurakUiHelper.cacheRef3).isConnected())
							{
                                DurakUiHelper.logError("djr32b", "con");
								return;
							}
							ins = ((BluetoothSocket)DurakUiHelper.cacheRef3).getInputStream();
							outs = ((BluetoothSocket)DurakUiHelper.cacheRef3).getOutputStream();
						}
						else
						{
							if(!((Socket)DurakUiHelper.cacheRef3).isConnected())
							{
                                DurakUiHelper.logError("djr32", "con");
								return;
							}
							ins = ((Socket)DurakUiHelper.cacheRef3).getInputStream();
							outs = ((Socket)DurakUiHelper.cacheRef3).getOutputStream();
						}
					}
					catch(Throwable th)
					{
                        DurakUiHelper.logException("djr33", th);
						return;
					}
					GameConnection.sendBytes(false, "foto".getBytes(), outs);
					while(this== readerThread3)
					{
						byte[] bytes = GameConnection.readMessage(ins);
						int c = (bytes.length-3);
						if(c<4)
						{
							GameConnection.closeSocket(DurakUiHelper.cacheRef3);
							if(null!=DurakUiHelper.cacheRef2)
							{
								readerThread2 = null;
								GameConnection.closeSocket(DurakUiHelper.cacheRef2);
							}
							if(null!=DurakUiHelper.cacheRef4)
							{
								readerThread4 = null;
								GameConnection.closeSocket(DurakUiHelper.cacheRef4);
							}
							if(this== readerThread3)
							{
								readerThread3=null;
								showStartScreen();
								setControlsEnabled(true);
								setPanelEnabled(true);
								DurakUiHelper.showMessageById(45, 1);
							}
							return;
						}
						String[] arr = new String(bytes, 0, c).split("_");
						if(c==4)
						{
							if("over".compareTo(arr[0])==0)
							{
								DurakUiHelper.sortOrder--;
								break;
							}
						}
						else if("foto".compareTo(arr[0])==0)
						{
							if(bytes[5]!='0') photo2 = BitmapFactory.decodeByteArray(bytes, 5,c-5);
							sendGameState();
						}
					}
				}
				catch(Throwable th)
				{
                    DurakUiHelper.logDebug("djr3", th.getMessage());
				}
			}
		};
		readerThread3.start();
	}
	/**
	 * Host-side reader for cacheRef4, storing photo3. When this link drops, it also closes
	 * cacheRef2 and clears that reader, then rebuilds the seating list through sendSelection,
	 * leaving cacheRef3 connected.
	 */
	void startReader4()
	{
		if(null!=readerThread4)
		{
			readerThread4.interrupt();
			readerThread4 = null;
		}
		readerThread4 = new Thread()
		{
			public void run()
			{
				try
				{
					if(null==DurakUiHelper.cacheRef4)
					{
                        DurakUiHelper.logError("djr4", "so4_mo_"+connectionType);
						return;
					}
					InputStream ins;
					OutputStream outs=null;
					try
					{
						if(1==connectionType)
						{
							if(!((BluetoothSocket)DurakUiHelper.cacheRef4).isConnected())
							{
                                DurakUiHelper.logError("djr42b", "con");
								return;
							}
							ins = ((BluetoothSocket)DurakUiHelper.cacheRef4).getInputStream();
							outs = ((BluetoothSocket)DurakUiHelper.cacheRef4).getOutputStream();
						}
						else
						{
							if(!((Socket)DurakUiHelper.cacheRef4).isConnected())
							{
                                DurakUiHelper.logError("djr42", "con");
								return;
							}
							ins = ((Socket)DurakUiHelper.cacheRef4).getInputStream();
							outs = ((Socket)DurakUiHelper.cacheRef4).getOutputStream();
						}
					}
					catch(Throwable th)
					{
                        DurakUiHelper.logException("djr43", th);
						return;
					}
					GameConnection.sendBytes(false, "foto".getBytes(), outs);
					while(this== readerThread4)
					{
						byte[] bytes = GameConnection.readMessage(ins);
						int c = (bytes.length-3);
						if(c<4)
						{
							GameConnection.closeSocket(DurakUiHelper.cacheRef4);
							if(null!=DurakUiHelper.cacheRef2)
							{
								readerThread2 = null;
								GameConnection.closeSocket(DurakUiHelper.cacheRef2);
							}
							if(this== readerThread4)
							{
								readerThread4 = null;
								sendSelection();
							}
							return;
						}
						String[] arr = new String(bytes, 0, c).split("_");
						if(c==4)
						{
							if("over".compareTo(arr[0])==0)
							{
								DurakUiHelper.sortOrder--;
								break;
							}
						}
						else if("foto".compareTo(arr[0])==0)
						{
							if(bytes[5]!='0') photo3 = BitmapFactory.decodeByteArray(bytes, 5,c-5);
							sendGameState();
						}
					}
				}
				catch(Throwable th)
				{
                    DurakUiHelper.logDebug("djr4", th.getMessage());
				}
			}
		};
		readerThread4.start();
	}
	/**
	 * Runs directly on the reader thread without posting to the main looper. The second field
	 * holds a one-character flag followed by a name, which showKnock receives split apart. A short
	 * message, or a knock overlay already on screen, only sets pending.
	 */
	void onInviteMessage(String[] arr)
	{
		if(arr.length<2)
		{
			pending=true;
			return;
		}
		BoardView board = DurakUiHelper.gameBoard;
		if(null!=board.knockOverlay)
		{
			pending=true;
			return;
		}
		board.showKnock(arr[1].charAt(0), arr[1].substring(1));
	}
	/**
	 * Applies a seating list on the main looper: arr[1] is the player count and the names start at
	 * arr[2]. A list with fewer than four fields, such as stol_1_host_ when only the host is left,
	 * sends this side back to the start screen with message 45.
	 */
	void onStolMessage(final String[] arr)
	{
		Handler h = new Handler(getContext().getMainLooper());
		h.post( new Runnable()
		{
			public void run()
			{
				try
				{
					if(arr.length<4)
					{
						setStatusVisible(false);
						showStartScreen();
						setPanelEnabled(true);
						DurakUiHelper.showMessageById(45, 0);
						return;
					}
					// A side still on the start screen enters the lobby as phase 7 when its first
					// list arrives.
					if(phase==5)
					{
						phase = 7;
						showLobby();
						// This sleep holds the main thread for 100 ms after showLobby has been
						// posted.
						try{Thread.sleep(100);}
						catch(Throwable ignored){}
					}
					int count = playerCount;
					playerCount = Integer.parseInt(arr[1]);
					StringBuilder sb = new StringBuilder(Strings.get(68)+"\r\n\n");
					int i=1;
					while(i<= GameView.this.playerCount&&i<arr.length)
					{
						sb.append(String.format(Locale.US, "%d - %s \r\n", i++, arr[i]));
					}
					while(i<=4)
					{
						sb.append(String.format(Locale.US, "%d -    \r\n", i++));
					}
					playerListTop.setText(sb.toString());
					playerListBottom.setText(sb.toString());
					// Two-versus-two needs four players, so a smaller table turns it off and
					// resets the tile to 17.
					if(playerCount<4)
					{
						DurakUiHelper.twoVsTwo = false;
						rulesButton.setValue(17);
					}
					// A rise in the count means a player joined: the host resends the rules so the
					// newcomer receives them, and any other side plays the knock sound.
					if(count< GameView.this.playerCount)
					{
						if(phase==6||phase==8) sendGameState();
						else VoicePlayer.playResource(R.raw.knock);
					}
				}
				catch(Throwable th)
				{
                    DurakUiHelper.logDebug("djms", th.getMessage());
				}
			}
		});
	}
}
