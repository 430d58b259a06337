/*
 * Runs the networked side of a card table. Reader threads parse framed messages from up to four
 * peer sockets held in DurakUiHelper.cacheRef1..4, and the overridden move methods apply moves
 * locally and broadcast the ones the local seat made. A client (any seat above 1, or connection
 * mode 2) reads only cacheRef1; seat 1 in the other modes reads cacheRef2..4 and relays each card
 * action and addressed audio to the other clients. Every frame ends with the bytes <X>, which
 * sendBytes appends and readMessage searches for, and card actions are acknowledged with conf
 * through the shared ackReceived flag. Seat 1 starts a game in isInputLocked, sending play
 * messages one client at a time and waiting for over replies before building its own view through
 * startGame.
 */
package app.discovery;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.Toast;

import app.game.board.ArcLayout;
import app.game.board.BoardView;
import app.game.board.DurakUiHelper;
import app.game.board.MainActivity;
import app.game.board.PieceView;
import app.game.ai.DiscardAnalyzer;
import app.game.board.tiles.LabeledImage;
import app.game.board.tiles.VoicePlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

public class GameConnection extends BoardView {

	/**
	 * The choice of readers below reads DurakUiHelper.connectionMode and getLocalSeat rather than
	 * the parameters themselves.
	 */
	GameConnection(Context context, int connectionMode, int localSeat) {
		
		super(context, connectionMode, localSeat);
		
		try {
			
			Thread gameReaderHost = null;
			
			// Mode 2 or a seat above 1 means this device talks to a single peer on cacheRef1.
			// Otherwise this is seat 1 serving clients, with one reader per slot that is non-null
			// at this moment; a slot filled later gets no reader from this view.
			if (DurakUiHelper.connectionMode == 2 || DurakUiHelper.getLocalSeat() > 1) {
				// Only the primary or the quaternary reader can be held here, and whichever it is
				// gets started after the branch; the other two readers start inline.
				gameReaderHost = primaryThread = new PrimaryReader();
			} else {
				if (DurakUiHelper.cacheRef2 != null) {
					(secondaryThread = new SecondaryReader()).start();
				}
				if (DurakUiHelper.cacheRef3 != null) {
					(tertiaryThread = new TertiaryReader()).start();
				}
				if (DurakUiHelper.cacheRef4 != null) {
					gameReaderHost = quaternaryThread = new QuaternaryReader();
				}
			}
			
			if (gameReaderHost != null) {
				gameReaderHost.start();
			}
		} catch (Throwable e) {
			DurakUiHelper.logException("go", e);
		}
	}

	/**
	 * Each reader loop keeps running while its own field is non-null; reset clears these fields to
	 * stop the loops.
	 */
	private Thread primaryThread = null;
	private Thread secondaryThread = null;
	private Thread tertiaryThread = null;
	private Thread quaternaryThread = null;

	/**
	 * Client-side reader for cacheRef1. It answers photo and audio frames, applies card actions
	 * made at other seats, and stops on play, stol, a rejected aper or a broken connection.
	 */
	private class PrimaryReader extends Thread {
		@Override
		public void run() {
			try {
				if (DurakUiHelper.cacheRef1 == null) {
					DurakUiHelper.logError("gor1", "so_");
					return;
				}
				InputStream inStream;
				final OutputStream outStream;
				try {
					// Mode 1 stores BluetoothSocket objects in the slots and the other modes store
					// java.net.Socket, so the cast must match the mode; a mismatch is caught and
					// ends this reader before it reads anything.
					if (1 == DurakUiHelper.connectionMode) {
						inStream = ((BluetoothSocket) DurakUiHelper.cacheRef1).getInputStream();
						outStream = ((BluetoothSocket) DurakUiHelper.cacheRef1).getOutputStream();
					} else {
						inStream = ((Socket) DurakUiHelper.cacheRef1).getInputStream();
						outStream = ((Socket) DurakUiHelper.cacheRef1).getOutputStream();
					}
				} catch (Throwable x) {
					DurakUiHelper.logException("gor12", x);
					return;
				}
				// Six seconds after connecting, a bare foto goes to the host. The host's reader
				// answers the first one by starting its photo upload, and this reader then
				// acknowledges each photo with another bare foto.
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(6000);
							GameConnection.sendBytes(false, "foto".getBytes(), outStream);
						} catch (Throwable x) {
							DurakUiHelper.logException("gor13", x);
						}
					}
				}.start();
				int length;
				while (primaryThread != null) {
					// readMessage returns the payload plus the three marker bytes, or an empty
					// array on failure, so length is the payload size. Anything under 4 bytes,
					// including the -3 of an empty read, counts as a lost link.
					byte[] message = readMessage(inStream);
					if ((length = message.length - 3) < 4) {
						// The socket is closed and everyone is warned through sendFish only while
						// it was still open, so a link already closed elsewhere ends the reader
						// quietly.
						if (DurakUiHelper.cacheRef1 != null && !isSocketDead(DurakUiHelper.cacheRef1)) {
							closeSocket(DurakUiHelper.cacheRef1);
							sendFish();
						}
						return;
					}
					// The split covers the whole payload, binary bytes included; photo and audio
					// frames use only data[0] and are otherwise read by byte offset.
					String[] data = new String(message, 0, length).split("_");
					// A payload of exactly four bytes is a bare command; longer ones carry
					// underscore-separated fields after the command word.
					if (length == 4) {
						if ("fish".compareTo(data[0]) == 0) {
							sendFish();
							continue;
						}
						// stol ends this reader, while the host readers keep reading after it.
						if ("stol".compareTo(data[0]) == 0) {
							handleStol();
							return;
						}
						// conf answers a sendBytes call that waits for an acknowledgement; setting
						// the shared flag ends that wait.
						if ("conf".compareTo(data[0]) == 0) {
							ackReceived = true;
							continue;
						}
					} else {
						// A photo frame is foto_, the sender's seat digit, a separator, then PNG
						// bytes from offset 7. The bare foto reply tells the sender it may send
						// the next photo.
						if ("foto".compareTo(data[0]) == 0) {
							sendBytes(false, "foto".getBytes(), outStream);
							showPhoto(message, length);
							continue;
						}
						// play_ is followed by the start fields. over lets the host address the
						// next client, and the reader returns because startGame builds a new
						// GameConnection view that starts its own readers.
						if ("play".compareTo(data[0]) == 0) {
							sendBytes(false, "over".getBytes(), outStream);
							startGame(new String(message, 5, length - 5).split("_"));
							return;
						}
						// A client saves every audio frame whatever its target byte says; only the
						// host reads that byte to route the frame.
						if ("audi".compareTo(data[0]) == 0) {
							sendBytes(false, "conf".getBytes(), outStream);
							saveAudio(message, length);
							continue;
						}
						// Card actions are word_seat_card, with a fourth field for aper. A frame
						// with fewer fields or an out-of-range number is dropped without a conf,
						// so the sender's wait for it runs its full 20 s.
						if (data.length < 3) {
							continue;
						}
						// A non-numeric seat or card field throws NumberFormatException, which the
						// outer catch logs, and that ends this reader.
						int transferIndex = Integer.parseInt(data[1]);
						if (transferIndex < 1 || transferIndex > 4) {
							continue;
						}
						int cardIndex = Integer.parseInt(data[2]);
						// Seats are 1 to 4 and cards 0 to 37 on the wire; nmov, nadd and take
						// carry 0 as the card so that they pass this check.
						if (cardIndex < 0 || cardIndex > 37) {
							continue;
						}
						// conf goes out before the action is applied, which ends the sender's wait
						// early; waitForReply then holds this thread until the previous action has
						// finished or 20 s pass.
						sendBytes(false, "conf".getBytes(), outStream);
						waitForReply();
						// These overrides broadcast only when the seat in the message is the local
						// seat, so a move received here is never echoed back.
						if ("move".compareTo(data[0]) == 0) {
							attack(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("answ".compareTo(data[0]) == 0) {
							defend(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("addd".compareTo(data[0]) == 0) {
							throwIn(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("nmov".compareTo(data[0]) == 0) {
							// The BoardView versions are called directly because this class's
							// overrides of nmov, nadd and take always broadcast.
							GameConnection.super.passMove();
							continue;
						}
						if ("nadd".compareTo(data[0]) == 0) {
							GameConnection.super.nextThrower();
							continue;
						}
						if ("take".compareTo(data[0]) == 0) {
							GameConnection.super.declareTake(transferIndex);
							continue;
						}
						if ("pere".compareTo(data[0]) == 0) {
							transfer(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						// aper carries the table slot being covered as a fourth field limited to 1
						// to 7. A missing card, a missing field or an out-of-range slot is treated
						// as a broken game: everyone is warned and the reader stops.
						if ("aper".compareTo(data[0]) == 0) {
							PieceView pw = DurakUiHelper.findCard(transferIndex, cardIndex);
							if (pw == null) {
								sendFish();
								DurakUiHelper.logError("gor1", "ap_c_" + cardIndex);
								return;
							}
							if (data.length < 4) {
								sendFish();
								DurakUiHelper.logError("gor1", "ap_ar_" + data.length);
								return;
							}
							int index = Integer.parseInt(data[3]);
							if (index < 1 || index > 7) {
								sendFish();
								DurakUiHelper.logError("gor1", "ap_in_" + index);
								return;
							}
							cover(transferIndex, pw, index);
							continue;
						}
						// An unrecognised command clears moving, so the next action's waitForReply
						// does not sit out its 20 s.
						moving = false;
					}
				}
			} catch (Throwable x) {
				DurakUiHelper.logException("gor1", x);
			}
		}
	}

	/**
	 * Photo upload state for the client on cacheRef2. started makes only the first bare foto
	 * trigger the upload; ack is cleared before each photo and set again by the client's reply.
	 */
	private boolean primaryPhotoStarted = false;
	private boolean primaryPhotoAck = true;

	/**
	 * On its own thread, sends up to three photos to the client on cacheRef2, one at a time: this
	 * device's avatar as seat 1, then the images shown for seats three and four when those seats
	 * are in play. Each later photo goes only if the one before was acknowledged within 50 waits
	 * of 400 ms (20 s). A missing image skips its step and leaves the flag as it was, so the next
	 * photo can still go.
	 */
	private void sendPrimaryPhotos() {
		new Thread() {
			@Override
			public void run() {
				try {
					Bitmap image, image2 = null, image3 = null;
					File avatarFile = new File(DurakUiHelper.gameBoard.getContext().getFilesDir(), "foto.png");
					// The avatar comes from foto.png in the app's files directory, scaled to
					// avatarSize on both sides; without that file seat 1 sends no photo of its
					// own.
					image = avatarFile.exists() ? DurakUiHelper.loadScaledFile(avatarFile.getAbsolutePath(), DurakUiHelper.avatarSize, DurakUiHelper.avatarSize) : null;
					if (DurakUiHelper.seatThree.inPlay) {
						image2 = pileView3.getImage();
					}
					if (DurakUiHelper.seatFour.inPlay) {
						image3 = pileView4.getImage();
					}
					if (image != null) {
						primaryPhotoAck = false;
						// The first 7 bytes of the text form the header, and its seat digit at
						// offset 5 tells the receiver which pile view to use.
						sendPhoto("foto_1_", 7, image, DurakUiHelper.cacheRef2);
						for (int i = 0; !primaryPhotoAck && i < 50; i++) {
							try {
								Thread.sleep(400);
							} catch (Throwable x) {}
						}
					}
					if (image2 != null && primaryPhotoAck) {
						primaryPhotoAck = false;
						sendPhoto("foto_3_", 7, image2, DurakUiHelper.cacheRef2);
						for (int i = 0; !primaryPhotoAck && i < 50; i++) {
							try {
								Thread.sleep(400);
							} catch (Throwable x) {}
						}
					}
					if (image3 != null && primaryPhotoAck) {
						primaryPhotoAck = false;
						sendPhoto("foto_4_", 7, image3, DurakUiHelper.cacheRef2);
						for (int i = 0; !primaryPhotoAck && i < 50; i++) {
							try {
								Thread.sleep(400);
							} catch (Throwable x) {}
						}
					}
				} catch (Throwable e) {
					DurakUiHelper.logDebug("gosf2", e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Host-side reader for the client on cacheRef2. Besides the client actions, it handles over,
	 * starts the photo upload on the first bare foto, and relays audio and card actions to the
	 * clients on cacheRef3 and cacheRef4.
	 */
	private class SecondaryReader extends Thread {
		@Override
		public void run() {
			try {
				if (DurakUiHelper.cacheRef2 == null) {
					DurakUiHelper.logError("gor2", "so_");
					return;
				}
				InputStream inStream;
				final OutputStream outStream;
				try {
					if (1 == DurakUiHelper.connectionMode) {
						inStream = ((BluetoothSocket) DurakUiHelper.cacheRef2).getInputStream();
						outStream = ((BluetoothSocket) DurakUiHelper.cacheRef2).getOutputStream();
					} else {
						inStream = ((Socket) DurakUiHelper.cacheRef2).getInputStream();
						outStream = ((Socket) DurakUiHelper.cacheRef2).getOutputStream();
					}
				} catch (Throwable x) {
					DurakUiHelper.logException("gor22", x);
					return;
				}
				int length;
				while (secondaryThread != null) {
					byte[] message = readMessage(inStream);
					if ((length = message.length - 3) < 4) {
						if (DurakUiHelper.cacheRef2 != null && !isSocketDead(DurakUiHelper.cacheRef2)) {
							closeSocket(DurakUiHelper.cacheRef2);
							sendFish();
						}
						return;
					}
					String[] data = new String(message, 0, length).split("_");
					if (length == 4) {
						if ("fish".compareTo(data[0]) == 0) {
							sendFish();
							continue;
						}
						// Unlike the client reader, this reader keeps running after stol.
						if ("stol".compareTo(data[0]) == 0) {
							handleStol();
							continue;
						}
						if ("conf".compareTo(data[0]) == 0) {
							ackReceived = true;
							continue;
						}
						// over answers a play message. Lowering sortOrder lets the start thread in
						// isInputLocked send the next play, and the reader stops because the game
						// continues in a new view.
						if ("over".compareTo(data[0]) == 0) {
							--DurakUiHelper.sortOrder;
							return;
						}
						// The first bare foto is the client's request sent 6 s after it connects;
						// later ones acknowledge each photo sent by sendPrimaryPhotos.
						if ("foto".compareTo(data[0]) == 0) {
							if (!primaryPhotoStarted) {
								primaryPhotoStarted = true;
								sendPrimaryPhotos();
							} else {
								primaryPhotoAck = true;
							}
							continue;
						}
					} else {
						if ("foto".compareTo(data[0]) == 0) {
							sendBytes(false, "foto".getBytes(), outStream);
							showPhoto(message, length);
							continue;
						}
						// An audio frame is audi_, the sender digit, a separator, the target digit
						// at offset 7, a separator and the sound from offset 9. Target '0' (byte
						// 48) goes everywhere, '3' or '4' is forwarded only to that slot, and '1'
						// is kept here. For example, target '3' (byte 51) goes on to cacheRef3 and
						// is not saved; '2' is not checked because it is this client's own slot.
						if ("audi".compareTo(data[0]) == 0) {
							sendBytes(false, "conf".getBytes(), outStream);
							// The copy leaves out the marker because sendToSocket adds a new one;
							// each forward waits up to 20 s for that client's conf.
							byte[] dup = Arrays.copyOf(message, length);
							if (52 == (int) message[7] || 48 == (int) message[7]) {
								sendToSocket(true, dup, DurakUiHelper.cacheRef4);
							}
							if (51 == (int) message[7] || 48 == (int) message[7]) {
								sendToSocket(true, dup, DurakUiHelper.cacheRef3);
							}
							if (49 == (int) message[7] || 48 == (int) message[7]) {
								saveAudio(message, length);
							}
							continue;
						}
						// A play received from a client starts the game here without sending the
						// over reply that the client readers send.
						if ("play".compareTo(data[0]) == 0) {
							startGame(new String(message, 5, length - 5).split("_"));
							return;
						}
						if (data.length < 3) {
							continue;
						}
						int transferIndex = Integer.parseInt(data[1]);
						if (transferIndex < 1 || transferIndex > 4) {
							continue;
						}
						int cardIndex = Integer.parseInt(data[2]);
						if (cardIndex < 0 || cardIndex > 37) {
							continue;
						}
						// The action is relayed to the other clients before it is applied here.
						// Each relay waits up to 20 s for a conf, and because sendBytes locks the
						// class, every other send from any thread waits with it.
						sendBytes(false, "conf".getBytes(), outStream);
						waitForReply();
						if (DurakUiHelper.cacheRef3 != null) {
							sendToSocket(true, Arrays.copyOf(message, length), DurakUiHelper.cacheRef3);
						}
						if (DurakUiHelper.cacheRef4 != null) {
							sendToSocket(true, Arrays.copyOf(message, length), DurakUiHelper.cacheRef4);
						}
						if ("move".compareTo(data[0]) == 0) {
							attack(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("answ".compareTo(data[0]) == 0) {
							defend(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("addd".compareTo(data[0]) == 0) {
							throwIn(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("nmov".compareTo(data[0]) == 0) {
							GameConnection.super.passMove();
							continue;
						}
						if ("nadd".compareTo(data[0]) == 0) {
							GameConnection.super.nextThrower();
							continue;
						}
						if ("take".compareTo(data[0]) == 0) {
							GameConnection.super.declareTake(transferIndex);
							continue;
						}
						if ("pere".compareTo(data[0]) == 0) {
							transfer(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("aper".compareTo(data[0]) == 0) {
							PieceView pw = DurakUiHelper.findCard(transferIndex, cardIndex);
							if (pw == null) {
								sendFish();
								DurakUiHelper.logError("gor2", "ap_c_" + cardIndex);
								return;
							}
							if (data.length < 4) {
								sendFish();
								DurakUiHelper.logError("gor2", "ap_ar_" + data.length);
								return;
							}
							int index = Integer.parseInt(data[3]);
							if (index < 1 || index > 7) {
								sendFish();
								DurakUiHelper.logError("gor2", "ap_in_" + index);
								return;
							}
							cover(transferIndex, pw, index);
							continue;
						}
						// An unrecognised command clears moving so that waitForReply does not
						// stall; moving is shared by all three host readers.
						moving = false;
					}
				}
			} catch (Throwable x) {
				DurakUiHelper.logException("gor2", x);
			}
		}
	}

	/**
	 * Photo upload state for the client on cacheRef3, used like the cacheRef2 pair.
	 */
	private boolean secondaryPhotoStarted = false;
	private boolean secondaryPhotoAck = true;

	/**
	 * The same upload as sendPrimaryPhotos, sent to the client on cacheRef3 and carrying seats two
	 * and four besides seat 1.
	 */
	private void sendSecondaryPhotos() {
		new Thread() {
			@Override
			public void run() {
				try {
					Bitmap image, image2 = null, image3 = null;
					File avatarFile = new File(DurakUiHelper.gameBoard.getContext().getFilesDir(), "foto.png");
					image = avatarFile.exists() ? DurakUiHelper.loadScaledFile(avatarFile.getAbsolutePath(), DurakUiHelper.avatarSize, DurakUiHelper.avatarSize) : null;
					if (DurakUiHelper.seatTwo.inPlay) {
						image2 = pileView2.getImage();
					}
					if (DurakUiHelper.seatFour.inPlay) {
						image3 = pileView4.getImage();
					}
					if (image != null) {
						secondaryPhotoAck = false;
						sendPhoto("foto_1_", 7, image, DurakUiHelper.cacheRef3);
						for (int i = 0; !secondaryPhotoAck && i < 50; i++) {
							try {
								Thread.sleep(400);
							} catch (Throwable x) {}
						}
					}
					if (image2 != null && secondaryPhotoAck) {
						secondaryPhotoAck = false;
						sendPhoto("foto_2_", 7, image2, DurakUiHelper.cacheRef3);
						for (int i = 0; !secondaryPhotoAck && i < 50; i++) {
							try {
								Thread.sleep(400);
							} catch (Throwable x) {}
						}
					}
					if (image3 != null && secondaryPhotoAck) {
						secondaryPhotoAck = false;
						sendPhoto("foto_4_", 7, image3, DurakUiHelper.cacheRef3);
						for (int i = 0; !secondaryPhotoAck && i < 50; i++) {
							try {
								Thread.sleep(400);
							} catch (Throwable x) {}
						}
					}
				} catch (Throwable e) {
					DurakUiHelper.logDebug("gosf3", e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Host-side reader for cacheRef3. It mirrors the cacheRef2 reader, relays to cacheRef2 and
	 * cacheRef4, and drives the secondary photo state.
	 */
	private class TertiaryReader extends Thread {
		@Override
		public void run() {
			try {
				if (DurakUiHelper.cacheRef3 == null) {
					DurakUiHelper.logError("gor3", "so_");
					return;
				}
				InputStream inStream;
				final OutputStream outStream;
				try {
					if (1 == DurakUiHelper.connectionMode) {
						inStream = ((BluetoothSocket) DurakUiHelper.cacheRef3).getInputStream();
						outStream = ((BluetoothSocket) DurakUiHelper.cacheRef3).getOutputStream();
					} else {
						inStream = ((Socket) DurakUiHelper.cacheRef3).getInputStream();
						outStream = ((Socket) DurakUiHelper.cacheRef3).getOutputStream();
					}
				} catch (Throwable x) {
					DurakUiHelper.logException("gor32", x);
					return;
				}
				int length;
				while (tertiaryThread != null) {
					byte[] message = readMessage(inStream);
					if ((length = message.length - 3) < 4) {
						if (DurakUiHelper.cacheRef3 != null && !isSocketDead(DurakUiHelper.cacheRef3)) {
							closeSocket(DurakUiHelper.cacheRef3);
							sendFish();
						}
						return;
					}
					String[] data = new String(message, 0, length).split("_");
					if (length == 4) {
						if ("fish".compareTo(data[0]) == 0) {
							sendFish();
							continue;
						}
						if ("stol".compareTo(data[0]) == 0) {
							handleStol();
							continue;
						}
						if ("conf".compareTo(data[0]) == 0) {
							ackReceived = true;
							continue;
						}
						if ("over".compareTo(data[0]) == 0) {
							--DurakUiHelper.sortOrder;
							return;
						}
						// The first bare foto from this client starts sendSecondaryPhotos; later
						// ones acknowledge its photos.
						if ("foto".compareTo(data[0]) == 0) {
							if (!secondaryPhotoStarted) {
								secondaryPhotoStarted = true;
								sendSecondaryPhotos();
							} else {
								secondaryPhotoAck = true;
							}
							continue;
						}
					} else {
						if ("foto".compareTo(data[0]) == 0) {
							sendBytes(false, "foto".getBytes(), outStream);
							showPhoto(message, length);
							continue;
						}
						if ("audi".compareTo(data[0]) == 0) {
							sendBytes(false, "conf".getBytes(), outStream);
							byte[] dup = Arrays.copyOf(message, length);
							// Routing as in the cacheRef2 reader, except that target '2' (byte 50)
							// goes to cacheRef2 and '3' is skipped as this client's own slot.
							if (52 == (int) message[7] || 48 == (int) message[7]) {
								sendToSocket(true, dup, DurakUiHelper.cacheRef4);
							}
							if (50 == (int) message[7] || 48 == (int) message[7]) {
								sendToSocket(true, dup, DurakUiHelper.cacheRef2);
							}
							if (49 == (int) message[7] || 48 == (int) message[7]) {
								saveAudio(message, length);
							}
							continue;
						}
						if ("play".compareTo(data[0]) == 0) {
							startGame(new String(message, 5, length - 5).split("_"));
							return;
						}
						if (data.length < 3) {
							continue;
						}
						int transferIndex = Integer.parseInt(data[1]);
						if (transferIndex < 1 || transferIndex > 4) {
							continue;
						}
						int cardIndex = Integer.parseInt(data[2]);
						if (cardIndex < 0 || cardIndex > 37) {
							continue;
						}
						// Relays go to cacheRef2 and cacheRef4 after the conf, each waiting for
						// its own acknowledgement.
						sendBytes(false, "conf".getBytes(), outStream);
						waitForReply();
						if (DurakUiHelper.cacheRef2 != null) {
							sendToSocket(true, Arrays.copyOf(message, length), DurakUiHelper.cacheRef2);
						}
						if (DurakUiHelper.cacheRef4 != null) {
							sendToSocket(true, Arrays.copyOf(message, length), DurakUiHelper.cacheRef4);
						}
						if ("move".compareTo(data[0]) == 0) {
							attack(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("answ".compareTo(data[0]) == 0) {
							defend(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("addd".compareTo(data[0]) == 0) {
							throwIn(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("nmov".compareTo(data[0]) == 0) {
							GameConnection.super.passMove();
							continue;
						}
						if ("nadd".compareTo(data[0]) == 0) {
							GameConnection.super.nextThrower();
							continue;
						}
						if ("take".compareTo(data[0]) == 0) {
							GameConnection.super.declareTake(transferIndex);
							continue;
						}
						if ("pere".compareTo(data[0]) == 0) {
							transfer(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("aper".compareTo(data[0]) == 0) {
							PieceView pw = DurakUiHelper.findCard(transferIndex, cardIndex);
							if (pw == null) {
								sendFish();
								DurakUiHelper.logError("gor3", "ap_c_" + cardIndex);
								return;
							}
							if (data.length < 4) {
								sendFish();
								DurakUiHelper.logError("gor3", "ap_ar_" + data.length);
								return;
							}
							int index = Integer.parseInt(data[3]);
							if (index < 1 || index > 7) {
								sendFish();
								DurakUiHelper.logError("gor3", "ap_in_" + index);
								return;
							}
							cover(transferIndex, pw, index);
							continue;
						}
						moving = false;
					}
				}
			} catch (Throwable x) {
				DurakUiHelper.logDebug("gor3", x.getMessage());
			}
		}
	}

	/**
	 * Photo upload state for the client on cacheRef4.
	 */
	private boolean tertiaryPhotoStarted = false;
	private boolean tertiaryPhotoAck = true;

	/**
	 * The same upload again, sent to the client on cacheRef4 and carrying seats two and three
	 * besides seat 1.
	 */
	private void sendTertiaryPhotos() {
		new Thread() {
			@Override
			public void run() {
				try {
					Bitmap image, image2 = null, image3 = null;
					File avatarFile = new File(DurakUiHelper.gameBoard.getContext().getFilesDir(), "foto.png");
					image = avatarFile.exists() ? DurakUiHelper.loadScaledFile(avatarFile.getAbsolutePath(), DurakUiHelper.avatarSize, DurakUiHelper.avatarSize) : null;
					if (DurakUiHelper.seatTwo.inPlay) {
						image2 = pileView2.getImage();
					}
					if (DurakUiHelper.seatThree.inPlay) {
						image3 = pileView3.getImage();
					}
					if (image != null) {
						tertiaryPhotoAck = false;
						sendPhoto("foto_1_", 7, image, DurakUiHelper.cacheRef4);
						for (int i = 0; !tertiaryPhotoAck && i < 50; i++) {
							try {
								Thread.sleep(400);
							} catch (Throwable x) {}
						}
					}
					if (image2 != null && tertiaryPhotoAck) {
						tertiaryPhotoAck = false;
						sendPhoto("foto_2_", 7, image2, DurakUiHelper.cacheRef4);
						for (int i = 0; !tertiaryPhotoAck && i < 50; i++) {
							try {
								Thread.sleep(400);
							} catch (Throwable x) {}
						}
					}
					if (image3 != null && tertiaryPhotoAck) {
						tertiaryPhotoAck = false;
						sendPhoto("foto_3_", 7, image3, DurakUiHelper.cacheRef4);
						for (int i = 0; !tertiaryPhotoAck && i < 50; i++) {
							try {
								Thread.sleep(400);
							} catch (Throwable x) {}
						}
					}
				} catch (Throwable e) {
					DurakUiHelper.logDebug("gosf4", e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Host-side reader for cacheRef4. It mirrors the other host readers, relays to cacheRef2 and
	 * cacheRef3, and drives the tertiary photo state.
	 */
	private class QuaternaryReader extends Thread {
		@Override
		public void run() {
			try {
				if (DurakUiHelper.cacheRef4 == null) {
					DurakUiHelper.logError("gor4", "so_");
					return;
				}
				InputStream inStream;
				final OutputStream outStream;
				try {
					if (1 == DurakUiHelper.connectionMode) {
						inStream = ((BluetoothSocket) DurakUiHelper.cacheRef4).getInputStream();
						outStream = ((BluetoothSocket) DurakUiHelper.cacheRef4).getOutputStream();
					} else {
						inStream = ((Socket) DurakUiHelper.cacheRef4).getInputStream();
						outStream = ((Socket) DurakUiHelper.cacheRef4).getOutputStream();
					}
				} catch (Throwable x) {
					DurakUiHelper.logException("gor42", x);
					return;
				}
				int length;
				while (quaternaryThread != null) {
					byte[] message = readMessage(inStream);
					if ((length = message.length - 3) < 4) {
						if (DurakUiHelper.cacheRef4 != null && !isSocketDead(DurakUiHelper.cacheRef4)) {
							closeSocket(DurakUiHelper.cacheRef4);
							sendFish();
						}
						return;
					}
					String[] data = new String(message, 0, length).split("_");
					if (length == 4) {
						if ("fish".compareTo(data[0]) == 0) {
							sendFish();
							continue;
						}
						if ("stol".compareTo(data[0]) == 0) {
							handleStol();
							continue;
						}
						if ("conf".compareTo(data[0]) == 0) {
							ackReceived = true;
							continue;
						}
						if ("over".compareTo(data[0]) == 0) {
							--DurakUiHelper.sortOrder;
							return;
						}
						if ("foto".compareTo(data[0]) == 0) {
							if (!tertiaryPhotoStarted) {
								tertiaryPhotoStarted = true;
								sendTertiaryPhotos();
							} else {
								tertiaryPhotoAck = true;
							}
							continue;
						}
					} else {
						if ("foto".compareTo(data[0]) == 0) {
							sendBytes(false, "foto".getBytes(), outStream);
							showPhoto(message, length);
							continue;
						}
						if ("audi".compareTo(data[0]) == 0) {
							sendBytes(false, "conf".getBytes(), outStream);
							byte[] dup = Arrays.copyOf(message, length);
							// Target '3' goes to cacheRef3 and '2' to cacheRef2; '4' is this
							// client's own slot and is not checked.
							if (51 == (int) message[7] || 48 == (int) message[7]) {
								sendToSocket(true, dup, DurakUiHelper.cacheRef3);
							}
							if (50 == (int) message[7] || 48 == (int) message[7]) {
								sendToSocket(true, dup, DurakUiHelper.cacheRef2);
							}
							if (49 == (int) message[7] || 48 == (int) message[7]) {
								saveAudio(message, length);
							}
							continue;
						}
						if ("play".compareTo(data[0]) == 0) {
							startGame(new String(message, 5, length - 5).split("_"));
							return;
						}
						if (data.length < 3) {
							continue;
						}
						int transferIndex = Integer.parseInt(data[1]);
						if (transferIndex < 1 || transferIndex > 4) {
							continue;
						}
						int cardIndex = Integer.parseInt(data[2]);
						if (cardIndex < 0 || cardIndex > 37) {
							continue;
						}
						sendBytes(false, "conf".getBytes(), outStream);
						waitForReply();
						if (DurakUiHelper.cacheRef2 != null) {
							sendToSocket(true, Arrays.copyOf(message, length), DurakUiHelper.cacheRef2);
						}
						if (DurakUiHelper.cacheRef3 != null) {
							sendToSocket(true, Arrays.copyOf(message, length), DurakUiHelper.cacheRef3);
						}
						if ("move".compareTo(data[0]) == 0) {
							attack(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("answ".compareTo(data[0]) == 0) {
							defend(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("addd".compareTo(data[0]) == 0) {
							throwIn(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("nmov".compareTo(data[0]) == 0) {
							GameConnection.super.passMove();
							continue;
						}
						if ("nadd".compareTo(data[0]) == 0) {
							GameConnection.super.nextThrower();
							continue;
						}
						if ("take".compareTo(data[0]) == 0) {
							GameConnection.super.declareTake(transferIndex);
							continue;
						}
						if ("pere".compareTo(data[0]) == 0) {
							transfer(transferIndex, DurakUiHelper.findCard(transferIndex, cardIndex));
							continue;
						}
						if ("aper".compareTo(data[0]) == 0) {
							PieceView pw = DurakUiHelper.findCard(transferIndex, cardIndex);
							if (pw == null) {
								sendFish();
								DurakUiHelper.logError("gor4", "ap_c_" + cardIndex);
								return;
							}
							if (data.length < 4) {
								sendFish();
								DurakUiHelper.logError("gor4", "ap_ar_" + data.length);
								return;
							}
							int index = Integer.parseInt(data[3]);
							if (index < 1 || index > 7) {
								sendFish();
								DurakUiHelper.logError("gor4", "ap_in_" + index);
								return;
							}
							cover(transferIndex, pw, index);
							continue;
						}
						moving = false;
					}
				}
			} catch (Throwable x) {
				DurakUiHelper.logException("gor4", x);
			}
		}
	}

	/**
	 * Shared by every connection. sendBytes clears it when a send must wait, and whichever reader
	 * next receives conf sets it, so a conf from any peer ends the wait.
	 */
	private static volatile boolean ackReceived = true;

	/**
	 * Waits in one-second steps, at most 20, while the previous action is still marked as moving,
	 * then marks a new action as in progress. The move methods clear the flag when they stop to
	 * wait for a card, and the readers clear it on unknown commands.
	 */
	private void waitForReply() {
		for (int i = 0; i < 20 && moving; i++) {
			try {
				Thread.sleep(1000);
			} catch (Throwable x) {}
		}
		moving = true;
	}

	/**
	 * Closes a Socket or BluetoothSocket that is still open and clears the first cacheRef slot
	 * holding that same object, checking the slots in order. A socket already dead is left in its
	 * slot, so closeAllSockets clears each slot itself. Close errors are ignored.
	 */
	public static void closeSocket(Object socket) {
		if (socket == null) {
			return;
		}
		try {
			if (!isSocketDead(socket)) {
				if (socket instanceof Socket) {
					try {
						((Socket) socket).close();
					} catch (Throwable x) {
						
					}
				} else {
					if (socket instanceof BluetoothSocket) {
						try {
							((BluetoothSocket) socket).close();
						} catch (Throwable x) {
							
						}
					}
				}
				if (DurakUiHelper.cacheRef1 == socket) {
					DurakUiHelper.cacheRef1 = null;
				} else {
					if (DurakUiHelper.cacheRef2 == socket) {
						DurakUiHelper.cacheRef2 = null;
					} else {
						if (DurakUiHelper.cacheRef3 == socket) {
							DurakUiHelper.cacheRef3 = null;
						} else {
							if (DurakUiHelper.cacheRef4 == socket) {
								DurakUiHelper.cacheRef4 = null;
							}
						}
					}
				}
			}
		} catch (Throwable x) {
			DurakUiHelper.logDebug("gocs", x.getMessage());
		}
	}

	public static void closeAllSockets() {
		closeSocket(DurakUiHelper.cacheRef1);
		DurakUiHelper.cacheRef1 = null;
		closeSocket(DurakUiHelper.cacheRef2);
		DurakUiHelper.cacheRef2 = null;
		closeSocket(DurakUiHelper.cacheRef3);
		DurakUiHelper.cacheRef3 = null;
		closeSocket(DurakUiHelper.cacheRef4);
		DurakUiHelper.cacheRef4 = null;
	}

	/**
	 * Null, a closed Socket, an unconnected BluetoothSocket, any other object type and any
	 * exception all count as dead; only an open Socket or a connected BluetoothSocket returns
	 * false.
	 */
	public static boolean isSocketDead(Object socket) {
		if (socket == null) {
			return true;
		}
		try {
			if (socket instanceof Socket) {
				return ((Socket) socket).isClosed();
			}
			if (socket instanceof BluetoothSocket) {
				return !((BluetoothSocket) socket).isConnected();
			}
		} catch (Throwable x) {
			DurakUiHelper.logDebug("gosc", x.getMessage());
		}
		return true;
	}

	/**
	 * Builds a frame from the first length bytes of text followed by the PNG encoding of image,
	 * and sends it without waiting for an answer. text must hold at least length bytes, or
	 * arraycopy throws and the photo is skipped. A socket of any other type sends nothing.
	 */
	public static void sendPhoto(String text, int length, Bitmap image, Object socket) {
		try {
			OutputStream outStream;
			if (socket instanceof BluetoothSocket) {
				outStream = ((BluetoothSocket) socket).getOutputStream();
			} else {
				if (!(socket instanceof Socket)) {
					return;
				}
				outStream = ((Socket) socket).getOutputStream();
			}
			byte[] data1 = text.getBytes();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			image.compress(Bitmap.CompressFormat.PNG, 100, bos);
			byte[] data2 = bos.toByteArray();
			byte[] fdata = new byte[length + data2.length];
			System.arraycopy(data1, 0, fdata, 0, length);
			System.arraycopy(data2, 0, fdata, length, data2.length);
			sendBytes(false, fdata, outStream);
		} catch (Throwable x) {
			DurakUiHelper.logDebug("gosf", x.getMessage());
		}
	}

	/**
	 * Replaces the file at introSoundPath with the audio bytes that follow the 9-byte header, then
	 * restarts playback. For a 1009-byte payload, 1000 bytes are written starting at offset 9. A
	 * failure, such as a write without permission, is reported with a toast posted to the main
	 * looper, since this runs on a reader thread.
	 */
	private void saveAudio(byte[] message, int length) {
		try {
			File soundFile = new File(DurakUiHelper.introSoundPath);
			if (soundFile.exists()) {
				soundFile.delete();
			}
			try (FileOutputStream fout = new FileOutputStream(soundFile)) {
				fout.write(message, 9, length - 9);
			}
			VoicePlayer.restartPlayback();
		} catch (Throwable e) {
			DurakUiHelper.logDebug("goma", e.getMessage());
			Handler audioHandler = new Handler(getContext().getMainLooper());
			audioHandler.post(new Runnable() {
				public void run() {
					try {
						Toast.makeText(getContext(), "Audio Message:\r\nPermission denied.", Toast.LENGTH_LONG).show();
					} catch (Throwable x) {
						DurakUiHelper.logException("gng2", x);
					}
				}
			});
		}
	}

	/**
	 * Writes data plus the three-byte marker in one write and flushes; for example, conf becomes
	 * the 7 bytes conf<X>. With response set, it first clears ackReceived, then polls it every 100
	 * ms up to 200 times (20 s). The class lock makes all sends go one at a time, so a pending
	 * wait holds back every other send. A null stream sends nothing, and write errors are dropped.
	 */
	public synchronized static void sendBytes(boolean response, byte[] data, OutputStream out) {
		if (out == null) {
			return;
		}
		try {
			if (response) {
				ackReceived = false;
			}
			int length = data.length;
			byte[] ext = new byte[length + 3];
			System.arraycopy(data, 0, ext, 0, length);
			ext[length++] = (byte) '<';
			ext[length++] = (byte) 'X';
			ext[length] = (byte) '>';
			out.write(ext, 0, length + 1);
			out.flush();
			if (data.length > 7 && ext[0] == 'f' && ext[1] == 'o') {
				byte kind = ext[2];
			}
			if (response) {
				for (int i = 0; !ackReceived && i < 200; i++) {
					try {
						Thread.sleep(100);
					} catch (Throwable x) {}
				}
			}
		} catch (Throwable x) {}
	}

	/**
	 * Sends only while the Socket or BluetoothSocket reports connected; otherwise out stays null
	 * and sendBytes returns at once.
	 */
	public static void sendToSocket(boolean response, byte[] data, Object socket) {
		if (socket == null) {
			return;
		}
		OutputStream out = null;
		try {
			if (socket instanceof Socket) {
				if (((Socket) socket).isConnected()) {
					out = ((Socket) socket).getOutputStream();
				}
			} else {
				if (!(socket instanceof BluetoothSocket)) {
					DurakUiHelper.logError("gowb", "el");
					return;
				}
				if (((BluetoothSocket) socket).isConnected()) {
					out = ((BluetoothSocket) socket).getOutputStream();
				}
			}
			sendBytes(response, data, out);
		} catch (Throwable x) {
			DurakUiHelper.logDebug("gowb", x.getMessage());
		}
	}

	/**
	 * Sends text to each connected peer of the current mode: all four Bluetooth slots in mode 1,
	 * only cacheRef1 over TCP in mode 2, all four TCP slots in mode 3, and nothing in any other
	 * mode. A slot whose type does not match the mode throws, and the slots after it are skipped.
	 * With response set, each peer in turn gets up to 20 s to send conf.
	 */
	public static void broadcast(boolean response, String text) {
		try {
			if (DurakUiHelper.connectionMode == 1) {
				if (DurakUiHelper.cacheRef1 != null && ((BluetoothSocket) DurakUiHelper.cacheRef1).isConnected()) {
					sendBytes(response, text.getBytes(), ((BluetoothSocket) DurakUiHelper.cacheRef1).getOutputStream());
				}
				if (DurakUiHelper.cacheRef2 != null && ((BluetoothSocket) DurakUiHelper.cacheRef2).isConnected()) {
					sendBytes(response, text.getBytes(), ((BluetoothSocket) DurakUiHelper.cacheRef2).getOutputStream());
				}
				if (DurakUiHelper.cacheRef3 != null && ((BluetoothSocket) DurakUiHelper.cacheRef3).isConnected()) {
					sendBytes(response, text.getBytes(), ((BluetoothSocket) DurakUiHelper.cacheRef3).getOutputStream());
				}
				if (DurakUiHelper.cacheRef4 != null && ((BluetoothSocket) DurakUiHelper.cacheRef4).isConnected()) {
					sendBytes(response, text.getBytes(), ((BluetoothSocket) DurakUiHelper.cacheRef4).getOutputStream());
				}
			} else {
				if (DurakUiHelper.connectionMode == 2) {
					if (DurakUiHelper.cacheRef1 != null && ((Socket) DurakUiHelper.cacheRef1).isConnected()) {
						sendBytes(response, text.getBytes(), ((Socket) DurakUiHelper.cacheRef1).getOutputStream());
					}
				} else {
					if (DurakUiHelper.connectionMode == 3) {
						if (DurakUiHelper.cacheRef1 != null && ((Socket) DurakUiHelper.cacheRef1).isConnected()) {
							sendBytes(response, text.getBytes(), ((Socket) DurakUiHelper.cacheRef1).getOutputStream());
						}
						if (DurakUiHelper.cacheRef2 != null && ((Socket) DurakUiHelper.cacheRef2).isConnected()) {
							sendBytes(response, text.getBytes(), ((Socket) DurakUiHelper.cacheRef2).getOutputStream());
						}
						if (DurakUiHelper.cacheRef3 != null && ((Socket) DurakUiHelper.cacheRef3).isConnected()) {
							sendBytes(response, text.getBytes(), ((Socket) DurakUiHelper.cacheRef3).getOutputStream());
						}
						if (DurakUiHelper.cacheRef4 != null && ((Socket) DurakUiHelper.cacheRef4).isConnected()) {
							sendBytes(response, text.getBytes(), ((Socket) DurakUiHelper.cacheRef4).getOutputStream());
						}
					}
				}
			}
		} catch (Throwable x) {
			DurakUiHelper.logDebug("gows", x.getMessage());
		}
	}

	/**
	 * Reads one frame and returns it with its trailing <X>. It returns an empty array if the first
	 * three reads hit end of stream or if any exception occurs. Bytes are read one by one into
	 * chunks of up to 10240, and the result grows each round until its last three bytes are the
	 * marker. At end of stream, whatever was gathered is returned without a marker.
	 */
	public static byte[] readMessage(InputStream inStream) {
		byte[] eomarker = new byte[3];
		try {
			int i;
			for (i = 0; i < 3; i++) {
				eomarker[i] = (byte) inStream.read();
			}
			// read() gives -1 at end of stream, which is byte -1 after the cast; a -1 in the third
			// byte is taken to mean the peer has nothing more to send.
			if (eomarker[2] == (byte) -1) {
				return new byte[0];
			}
			// photo and audio payloads are binary, so only the end marker may terminate them
			boolean isFoto = false;
			if ((isFoto = (eomarker[0] == 'f' && eomarker[1] == 'o' && eomarker[2] == 't'))) {
				;
			} else {
				isFoto = (eomarker[0] == 'a' && eomarker[1] == 'u' && eomarker[2] == 'd');
			}
			while (true) {
				// oldmessage keeps the i bytes gathered so far, so the marker check can look back
				// across the chunk boundary.
				byte[] oldmessage = new byte[i];
				System.arraycopy(eomarker, 0, oldmessage, 0, i);
				byte[] message = new byte[10240];
				int j;
				for (j = 0; j < 10240; j++) {
					int next = inStream.read();
					if (next < 0) {
						break;
					}
					message[j] = (byte) next;
					// the marker may begin in the bytes read before this chunk
					if ((j > 1 ? message[j - 2] : oldmessage[i + j - 2]) == '<' && (j > 0 ? message[j - 1] : oldmessage[i - 1]) == 'X' && message[j] == '>') {
						j++;
						break;
					}
					// For text frames a 0xFF byte closes the current chunk early; reading then
					// goes on in a new round.
					if (!isFoto) {
						if (message[j] == (byte) -1) {
							break;
						}
					}
				}
				// Nothing could be read this round, so the stream has ended and the gathered bytes
				// are returned.
				if (j == 0) {
					break;
				}
				eomarker = new byte[i + j];
				System.arraycopy(oldmessage, 0, eomarker, 0, i);
				System.arraycopy(message, 0, eomarker, i, j);
				i = i + j;
				// The marker ends this chunk. A chunk that filled 10240 bytes, or stopped without
				// the marker, starts another round.
				if (eomarker[i - 3] == '<' && eomarker[i - 2] == 'X' && eomarker[i - 1] == '>') {
					break;
				}
			}
			if (i > 7 && eomarker[0] == 'f' && eomarker[1] == 'o') {
				byte kind = eomarker[2];
			}
			return eomarker;
		} catch (Throwable x) {}
		return new byte[0];
	}

	/**
	 * Handles pere: BoardView.transfer judges the move and gives the table slot, then the card
	 * moves from the player's hand to that slot. The move is broadcast only for the local seat,
	 * and playAutoMove follows. A null card, a negative slot or an unknown seat stops with -1.
	 */
	@Override
	protected int transfer(int transferIndex, PieceView card) {
		try {
			if (card == null) {
				DurakUiHelper.logError("gop1", "c_0");
				return -1;
			}
			int index = super.transfer(transferIndex, card);
			if (index < 0) {
				DurakUiHelper.logDebug("gop2", "ind<0");
				return -1;
			}
			ArcLayout hand = DurakUiHelper.getSeat(transferIndex);
			if (hand == null) {
				DurakUiHelper.logError("gop3", "ha_" + transferIndex);
				return -1;
			}
			ready = false;
			hand.removeItem(card);
			if(!placeCard(transferIndex, card, index)) {
				DurakUiHelper.logError("gop5", "tT");
			}
			// Moves that arrive from a reader carry another seat, so they are not sent again.
			if (transferIndex == DurakUiHelper.getLocalSeat()) {
				broadcast(true, "pere_" + transferIndex + "_" + card.getIndex());
			}
			GameConnection.super.playAutoMove();
		} catch (Throwable x) {
			DurakUiHelper.logException("gop", x);
		}
		return -1;
	}

	/**
	 * Only seat 1 acts here, and only once per board: if already dealt or not locked, it returns
	 * false; otherwise it starts the game and returns true. In mode 2 it broadcasts play with the
	 * transfer and two-versus-two flags as 1 or 0 and the variant code. In the other modes it
	 * packs the clients into the higher slots, builds one start message and leaves the sending to
	 * a background thread.
	 */
	@Override
	protected boolean isInputLocked() {
		try {
			if (1 == DurakUiHelper.getLocalSeat()) {
				if (dealt) {
					return false;
				}
				if (!locked) {
					return false;
				}
				if (DurakUiHelper.connectionMode == 2) {
					dealt = true;
					ready = false;
					new Thread() {
						public void run() {
							try {
								broadcast(false, "play_" + (DurakUiHelper.transferRules ? "1_" : "0_") + (DurakUiHelper.twoVsTwo ? "1_" : "0_") + DurakUiHelper.variantCode);
							} catch (Throwable x) {
								DurakUiHelper.logException("gotn4", x);
							}
						}
					}.start();
				} else {
					// Slots are packed so that the first client sits in cacheRef3 and a second in
					// cacheRef4, and cacheRef2 stays filled only with three clients. Each entry is
					// 1 for male or 0, then that seat's label. For example, with clients in slots
					// 2 and 4, slot 4 moves to 3 and slot 2 to 4; player2 and player3 are set and
					// player1 stays empty.
					String player2 = "", player3 = "";
					Bitmap snapshot2 = null, snapshot3 = null;
					if (DurakUiHelper.cacheRef3 != null) {
						player2 = (DurakUiHelper.seatThree.male ? "1" : "0") + pileView3.getLabel();
						snapshot2 = pileView3.getImage();
					} else {
						if (DurakUiHelper.cacheRef4 != null) {
							player2 = (DurakUiHelper.seatFour.male ? "1" : "0") + pileView4.getLabel();
							snapshot2 = pileView4.getImage();
							DurakUiHelper.cacheRef3 = DurakUiHelper.cacheRef4;
							DurakUiHelper.cacheRef4 = null;
						} else {
							if (DurakUiHelper.cacheRef2 != null) {
								player2 = (DurakUiHelper.seatTwo.male ? "1" : "0") + pileView2.getLabel();
								snapshot2 = pileView2.getImage();
								DurakUiHelper.cacheRef3 = DurakUiHelper.cacheRef2;
								DurakUiHelper.cacheRef2 = null;
							}
						}
					}
					if (DurakUiHelper.cacheRef4 != null) {
						player3 = (DurakUiHelper.seatFour.male ? "1" : "0") + pileView4.getLabel();
						snapshot3 = pileView4.getImage();
					} else {
						if (DurakUiHelper.cacheRef2 != null) {
							player3 = (DurakUiHelper.seatTwo.male ? "1" : "0") + pileView2.getLabel();
							snapshot3 = pileView2.getImage();
							DurakUiHelper.cacheRef4 = DurakUiHelper.cacheRef2;
							DurakUiHelper.cacheRef2 = null;
						}
					}
					Bitmap snapshot1 = null;
					String player1 = "";
					if (DurakUiHelper.cacheRef2 != null) {
						player1 = (DurakUiHelper.seatTwo.male ? "1" : "0") + pileView2.getLabel();
						snapshot1 = pileView2.getImage();
					}
					// With no client connected there is no one to play, so nothing starts and
					// false is returned.
					if (player2.length() == 0) {
						return false;
					}
					dealt = true;
					ready = false;
					GameConnection.super.scatterCards();
					// startGame reads fields 1 to 4 as one settings group and fields 5 to 8 as
					// players, so the session key must split into exactly four fields for the
					// local name to land in field 5.
					final String messageTail = DurakUiHelper.buildSessionKey() + (DurakUiHelper.isMale ? "_1" : "_0") + DurakUiHelper.userName + "_" + player1 + "_" + player2 + "_" + player3 + "_";
					final Bitmap snapshotP = snapshot1, snapshotQ = snapshot2, snapshotR = snapshot3;
					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(1500);
							} catch (Throwable x) {}
							try {
								// After packing, sortOrder equals the number of clients: 3 when
								// slot 2 is filled, 2 when slot 4 is, else 1. Each client's reader
								// lowers it on over, and after each play this thread waits until
								// the value changes or 200 steps of 50 ms (10 s) pass, so clients
								// start one at a time in slot order 2, 3, 4.
								DurakUiHelper.sortOrder = 1;
								if (DurakUiHelper.cacheRef2 != null) {
									DurakUiHelper.sortOrder = 3;
								} else {
									if (DurakUiHelper.cacheRef4 != null) {
										DurakUiHelper.sortOrder = 2;
									}
								}
								if (DurakUiHelper.cacheRef2 != null) {
									int sort = DurakUiHelper.sortOrder;
									sendToSocket(false, ("play_2_" + messageTail).getBytes(), DurakUiHelper.cacheRef2);
									for (int i = 0; sort == DurakUiHelper.sortOrder && i < 200; i++) {
										try {
											Thread.sleep(50);
										} catch (Throwable x) {}
									}
								}
								if (DurakUiHelper.cacheRef3 != null) {
									int sort = DurakUiHelper.sortOrder;
									sendToSocket(false, ("play_3_" + messageTail).getBytes(), DurakUiHelper.cacheRef3);
									for (int i = 0; sort == DurakUiHelper.sortOrder && i < 200; i++) {
										try {
											Thread.sleep(50);
										} catch (Throwable x) {}
									}
								}
								if (DurakUiHelper.cacheRef4 != null) {
									int sort = DurakUiHelper.sortOrder;
									sendToSocket(false, ("play_4_" + messageTail).getBytes(), DurakUiHelper.cacheRef4);
									for (int i = 0; sort == DurakUiHelper.sortOrder && i < 200; i++) {
										try {
											Thread.sleep(50);
										} catch (Throwable x) {}
									}
								}
								// The current board is kept so the loop can wait, up to ten 100 ms
								// steps, for startGame's posted work to install the new board.
								BoardView gameBoard = DurakUiHelper.gameBoard;
								startGame(("1_" + messageTail).split("_"));
								for (int i = 0; gameBoard == DurakUiHelper.gameBoard && i < 10; i++) {
									try {
										Thread.sleep(100);
									} catch (Throwable x) {}
								}
								// The photos were captured before the slots were packed, and each
								// one follows its player to the new board a second later, turned
								// 270, 0 and 90 degrees for slots 2, 3 and 4.
								new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
									public void run() {
										try {
											if (DurakUiHelper.cacheRef2 != null && snapshotP != null) {
												DurakUiHelper.gameBoard.pileView2.setImage(snapshotP, 270f);
											}
											if (DurakUiHelper.cacheRef3 != null && snapshotQ != null) {
												DurakUiHelper.gameBoard.pileView3.setImage(snapshotQ, 0f);
											}
											if (DurakUiHelper.cacheRef4 != null && snapshotR != null) {
												DurakUiHelper.gameBoard.pileView4.setImage(snapshotR, 90f);
											}
										} catch (Throwable x) {
											DurakUiHelper.logException("gotn3", x);
										}
									}
								}, 1000);
							} catch (Throwable x) {
								DurakUiHelper.logException("gotn2", x);
							}
						}
					}.start();
				}
				return true;
			}
		} catch (Throwable x) {
			DurakUiHelper.logException("gotn", x);
		}
		return false;
	}

	/**
	 * Adds a card to the attack after BoardView.throwIn accepts it. An empty hand passes play on,
	 * to beginTurn when readyToTurn is set and otherwise to BoardView's nextThrower, which sends
	 * nothing. A null card means waiting for the player, so moving is cleared. After a real card,
	 * retryCount counts down: at zero the defender takes the table; otherwise the method calls
	 * itself with no card to wait for the next one.
	 */
	@Override
	protected boolean throwIn(int transferIndex, PieceView card) {
		try {
			if (!super.throwIn(transferIndex, card)) {
				return false;
			}
			ArcLayout hand = DurakUiHelper.getSeat(transferIndex);
			if (hand == null) {
				DurakUiHelper.logError("goad", "ha_" + transferIndex);
				return false;
			}
			if (hand.getCount() == 0) {
				if (readyToTurn) {
					GameConnection.super.beginTurn();
				} else {
					GameConnection.super.nextThrower();
				}
				return true;
			}
			if (card == null) {
				moving = false;
				return true;
			}
			ready = false;
			hand.removeItem(card);
			if(!placeCard(transferIndex, card, -1)) {
				DurakUiHelper.logError("goad", "tT");
			}
			if (transferIndex == DurakUiHelper.getLocalSeat()) {
				broadcast(true, "addd_" + transferIndex + "_" + card.getIndex());
			}
			--DurakUiHelper.retryCount;
			if (DurakUiHelper.retryCount <= 0) {
				takeTable(DurakUiHelper.getDefender());
			} else {
				throwIn(transferIndex, null);
			}
		} catch (Throwable x) {
			DurakUiHelper.logException("goad", x);
		}
		return true;
	}

	/**
	 * Covers a table card after BoardView.cover accepts it. A null card means waiting, so moving
	 * is cleared. The card is placed at the given slot, or at the one findPlayIndex picks when the
	 * slot is negative; if no slot is found, false is returned. aper is broadcast only for the
	 * local seat, and the table then decides whether to wait, discard or let the attacker add.
	 */
	@Override
	protected boolean cover(int transferIndex, PieceView card, int index) {
		try {
			if (!super.cover(transferIndex, card, index)) {
				return false;
			}
			int localSeat = DurakUiHelper.getLocalSeat();
			ArcLayout hand = DurakUiHelper.getSeat(transferIndex);
			if (hand == null) {
				DurakUiHelper.logError("goap", "ha_" + transferIndex);
				return false;
			}
			if (card == null) {
				moving = false;
				return true;
			}
			// A negative slot comes from local play; received aper frames always carry 1 to 7.
			if (index < 0) {
				index = DurakUiHelper.findPlayIndex(card);
			}
			if (index >= 0) {
				hand.removeItem(card);
				if (!placeCard(transferIndex, card, index)) {
					DurakUiHelper.logError("goap", "tT");
				}
				if (transferIndex == localSeat) {
					broadcast(true, "aper_" + transferIndex + "_" + card.getIndex() + "_" + index);
				}
			} else {
				return false;
			}
			// a table card still without its cover: keep waiting for the next card
			int n = 0;
			// Even slots hold attack cards and odd slots their covers, and only the first four
			// pairs are scanned; an empty even slot ends the scan.
			while (n < 8 && DurakUiHelper.tablePile.get(n) != null) {
				if (DurakUiHelper.tablePile.get(n + 1) == null) {
					cover(transferIndex, null, -1);
					return true;
				}
				n += 2;
			}
			// Once every scanned attack is covered, an empty hand for the covering player or 12
			// cards (six pairs) discards the table. At exactly 8 cards the table also discards
			// when all even slots share one rank and all odd slots share one rank. For example,
			// four sevens each covered by a jack discard at 8; any other table lets the attacker
			// add.
			n = DurakUiHelper.tablePile.count();
			if (hand.getCount() == 0 || n >= 12) {
				discardTable(DurakUiHelper.getAttacker());
			} else {
				if (n != 8) {
					attack(DurakUiHelper.getAttacker(), null);
				} else {
					PieceView pw0 = DurakUiHelper.tablePile.get(0);
					PieceView pw1 = DurakUiHelper.tablePile.get(1);
					PieceView pw2 = DurakUiHelper.tablePile.get(2);
					PieceView pw3 = DurakUiHelper.tablePile.get(3);
					PieceView pw4 = DurakUiHelper.tablePile.get(4);
					PieceView pw5 = DurakUiHelper.tablePile.get(5);
					PieceView pw6 = DurakUiHelper.tablePile.get(6);
					PieceView pw7 = DurakUiHelper.tablePile.get(7);
					if (pw0 == null || pw1 == null || pw2 == null || pw3 == null || pw4 == null || pw5 == null || pw6 == null || pw7 == null) {
						attack(DurakUiHelper.getAttacker(), null);
					} else {
						int firstRank = DiscardAnalyzer.getRank(pw0.getIndex());
						int secondRank = DiscardAnalyzer.getRank(pw1.getIndex());
						if (firstRank == DiscardAnalyzer.getRank(pw2.getIndex()) && firstRank == DiscardAnalyzer.getRank(pw4.getIndex()) && firstRank == DiscardAnalyzer.getRank(pw6.getIndex()) && secondRank == DiscardAnalyzer.getRank(pw3.getIndex()) && secondRank == DiscardAnalyzer.getRank(pw5.getIndex()) && secondRank == DiscardAnalyzer.getRank(pw7.getIndex())) {
							discardTable(DurakUiHelper.getAttacker());
						} else {
							attack(DurakUiHelper.getAttacker(), null);
						}
					}
				}
			}
		} catch (Throwable x) {
			DurakUiHelper.logException("goap", x);
		}
		return true;
	}

	/**
	 * Places an answering card on the table, with no slot given, after BoardView.defend accepts
	 * it, and broadcasts answ for the local seat. The table is then judged as in cover, without
	 * the scan for uncovered cards: an empty hand, 12 cards or the matching 8-card pattern
	 * discards, and otherwise the attacker may add.
	 */
	@Override
	protected boolean defend(int transferIndex, PieceView card) {
		try {
			if (!super.defend(transferIndex, card)) {
				return false;
			}
			ArcLayout hand = DurakUiHelper.getSeat(transferIndex);
			if (hand == null) {
				DurakUiHelper.logError("goan", "ha_" + transferIndex);
				return false;
			}
			if (card == null) {
				moving = false;
				return true;
			}
			ready = false;
			hand.removeItem(card);
			if (!placeCard(transferIndex, card, -1)) {
				DurakUiHelper.logError("goa", "tT");
			}
			if (transferIndex == DurakUiHelper.getLocalSeat()) {
				broadcast(true, "answ_" + transferIndex + "_" + card.getIndex());
			}
			// From here on transferIndex holds the attacker, who is passed to discardTable.
			transferIndex = DurakUiHelper.getAttacker();
			int n = DurakUiHelper.tablePile.count();
			if (hand.getCount() == 0 || n >= 12) {
				discardTable(transferIndex);
			} else {
				if (n != 8) {
					attack(DurakUiHelper.getAttacker(), null);
				} else {
					PieceView pw0 = DurakUiHelper.tablePile.get(0);
					PieceView pw1 = DurakUiHelper.tablePile.get(1);
					PieceView pw2 = DurakUiHelper.tablePile.get(2);
					PieceView pw3 = DurakUiHelper.tablePile.get(3);
					PieceView pw4 = DurakUiHelper.tablePile.get(4);
					PieceView pw5 = DurakUiHelper.tablePile.get(5);
					PieceView pw6 = DurakUiHelper.tablePile.get(6);
					PieceView pw7 = DurakUiHelper.tablePile.get(7);
					if (pw0 == null || pw1 == null || pw2 == null || pw3 == null || pw4 == null || pw5 == null || pw6 == null || pw7 == null) {
						attack(DurakUiHelper.getAttacker(), null);
					} else {
						int firstRank = DiscardAnalyzer.getRank(pw0.getIndex());
						int secondRank = DiscardAnalyzer.getRank(pw1.getIndex());
						if (firstRank == DiscardAnalyzer.getRank(pw2.getIndex()) && firstRank == DiscardAnalyzer.getRank(pw4.getIndex()) && firstRank == DiscardAnalyzer.getRank(pw6.getIndex()) && secondRank == DiscardAnalyzer.getRank(pw3.getIndex()) && secondRank == DiscardAnalyzer.getRank(pw5.getIndex()) && secondRank == DiscardAnalyzer.getRank(pw7.getIndex())) {
							discardTable(transferIndex);
						} else {
							attack(DurakUiHelper.getAttacker(), null);
						}
					}
				}
			}
		} catch (Throwable x) {
			DurakUiHelper.logException("goa", x);
		}
		return true;
	}

	/**
	 * take is broadcast with card 0 before BoardView applies it; readers call BoardView's
	 * declareTake directly, so a take received from the network is not broadcast again.
	 */
	@Override
	protected void declareTake(int transferIndex) {
		broadcast(true, "take_" + transferIndex + "_0");
		super.declareTake(transferIndex);
	}

	/**
	 * Plays an attacking card after BoardView.attack accepts it, and broadcasts move for the local
	 * seat.
	 */
	@Override
	protected boolean attack(int transferIndex, PieceView card) {
		try {
			if (!super.attack(transferIndex, card)) {
				return false;
			}
			ArcLayout hand = DurakUiHelper.getSeat(transferIndex);
			if (hand == null) {
				DurakUiHelper.logError("gom", "ha_" + transferIndex);
				return false;
			}
			// An attacker with no cards passes through BoardView's passMove, so no nmov is
			// broadcast.
			if (hand.getCount() == 0) {
				GameConnection.super.passMove();
				return true;
			}
			if (card == null) {
				moving = false;
				return true;
			}
			ready = false;
			hand.removeItem(card);
			if (!placeCard(transferIndex, card, -1)) {
				DurakUiHelper.logError("gom", "tT");
			}
			if (transferIndex == DurakUiHelper.getLocalSeat()) {
				broadcast(true, "move_" + transferIndex + "_" + card.getIndex());
			}
			// After a card, readyToTurn decides whether the attacker may keep adding, through
			// throwIn with no card after a 300 ms pause, or the defender is asked to answer.
			if (readyToTurn) {
				try {
					Thread.sleep(300);
				} catch (Throwable x) {}
				throwIn(transferIndex, null);
			} else {
				defend(DurakUiHelper.getDefender(), null);
			}
		} catch (Throwable x) {
			DurakUiHelper.logException("gom", x);
		}
		return true;
	}

	@Override
	protected void nextThrower() {
		// Card 0 lets receivers pass their range check on the card field.
		broadcast(true, "nadd_" + DurakUiHelper.getAttacker() + "_0");
		super.nextThrower();
	}

	@Override
	protected void passMove() {
		// Like nextThrower, this announces the attacker's seat with card 0 before BoardView
		// applies the pass.
		broadcast(true, "nmov_" + DurakUiHelper.getAttacker() + "_0");
		super.passMove();
	}

	/**
	 * Interrupts the readers and clears their fields; each loop checks its field only between
	 * messages. Sockets are left open here.
	 */
	@Override
	public void reset() {
		try {
			if (primaryThread != null) {
				try {
					primaryThread.interrupt();
				} catch (Throwable x) {}
				primaryThread = null;
			}
			if (secondaryThread != null) {
				try {
					secondaryThread.interrupt();
				} catch (Throwable x) {}
				secondaryThread = null;
			}
			if (tertiaryThread != null) {
				try {
					tertiaryThread.interrupt();
				} catch (Throwable x) {}
				tertiaryThread = null;
			}
			if (quaternaryThread != null) {
				try {
					quaternaryThread.interrupt();
				} catch (Throwable x) {}
				quaternaryThread = null;
			}
		} catch (Throwable x) {
			DurakUiHelper.logException("goc", x);
		}
	}

	/**
	 * Ends play after a broken link or a bad message: it locks the board, turns off two-versus-two
	 * and shows message 45. Seat 1 outside mode 2 also broadcasts fish so that every client runs
	 * this method; clients do not broadcast, so the warning does not loop. Seat 1 adds message 46
	 * when seat four was in play.
	 */
	private void sendFish() {
		try {
			super.ready = locked = true;
			DurakUiHelper.twoVsTwo = false;
			DurakUiHelper.showMessageById(45, 1);
			if (DurakUiHelper.connectionMode == 2) {
				if (DurakUiHelper.getLocalSeat() == 1 && DurakUiHelper.seatFour.inPlay) {
					DurakUiHelper.showMessageById(46, 1);
				}
			} else {
				if (DurakUiHelper.getLocalSeat() == 1) {
					broadcast(false, "fish");
					if (DurakUiHelper.seatFour.inPlay) {
						DurakUiHelper.showMessageById(46, 1);
					}
				}
			}
		} catch (Throwable x) {
			DurakUiHelper.logException("gof", x);
		}
	}

	/**
	 * Locks the board like sendFish but sends nothing; in mode 2 it also shows overlay 13.
	 */
	private void handleStol() {
		try {
			super.ready = locked = true;
			DurakUiHelper.twoVsTwo = false;
			DurakUiHelper.showMessageById(45, 1);
			if (DurakUiHelper.connectionMode == 2) {
				showGameOverlay(13);
			}
		} catch (Throwable x) {
			DurakUiHelper.logException("gos", x);
		}
	}

	/**
	 * On the main thread, decodes the PNG from offset 7 and shows it on the pile view of the
	 * sender's seat, read as the ASCII digit at offset 5 ('1' is 49). The view and rotation depend
	 * on where the sender sits relative to this seat: at local seat 2, seat 1's photo goes to
	 * pileView1 at 90 degrees and seat 4's to pileView4 at 0. Photos from this seat, an unknown
	 * seat or bytes that do not decode are ignored.
	 */
	private void showPhoto(byte[] data, final int length) {
		final byte[] message = data;
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap image = BitmapFactory.decodeByteArray(message, 7, length - 7);
					if (image != null) {
						LabeledImage pileView;
						float angle;
						switch (DurakUiHelper.getLocalSeat()) {
							case 1 :
								switch ((int) message[5]) {
									case 50 :
										pileView = pileView2;
										angle = 270f;
										break;
									case 51 :
										pileView = pileView3;
										angle = 0f;
										break;
									case 52 :
										pileView = pileView4;
										angle = 90f;
										break;
									default :
										return;
								}
								break;
							case 2 :
								switch ((int) message[5]) {
									case 49 :
										pileView = pileView1;
										angle = 90f;
										break;
									case 51 :
										pileView = pileView3;
										angle = 270f;
										break;
									case 52 :
										pileView = pileView4;
										angle = 0f;
										break;
									default :
										return;
								}
								break;
							case 3 :
								switch ((int) message[5]) {
									case 49 :
										pileView = pileView1;
										angle = 0f;
										break;
									case 50 :
										pileView = pileView2;
										angle = 90f;
										break;
									case 52 :
										pileView = pileView4;
										angle = 270f;
										break;
									default :
										return;
								}
								break;
							case 4 :
								switch ((int) message[5]) {
									case 49 :
										pileView = pileView1;
										angle = 270f;
										break;
									case 50 :
										pileView = pileView2;
										angle = 0f;
										break;
									case 51 :
										pileView = pileView3;
										angle = 90f;
										break;
									default :
										return;
								}
								break;
							default :
								return;
						}
						pileView.setImage(image, angle);
					}
				} catch (Throwable x) {
					DurakUiHelper.logDebug("gomf", x.getMessage());
				}
			}
		});
	}

	/**
	 * On the main thread, builds the view for the seat in data[0] from at least 8 fields. Fields 5
	 * to 8 become the player list, and fields 1 to 4 are joined and passed to
	 * MainActivity.showView, so the context must be a MainActivity. Fewer fields or a seat outside
	 * 1 to 4 is logged and nothing changes.
	 */
	private void startGame(final String[] data) {
		Handler handler = new Handler(getContext().getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (data.length < 8) {
						DurakUiHelper.logError("gomp", "ar");
						return;
					}
					int seat = Integer.parseInt(data[0]);
					if (seat < 1 || seat > 4) {
						DurakUiHelper.logError("gomp", "in_" + seat);
						return;
					}
					// split drops trailing empty fields, so when the last player entry is empty
					// only 8 fields arrive and an empty entry is put back in its place.
					String players = data[5] + "_" + data[6] + "_" + data[7] + "_" + (data.length >= 9 ? data[8] : "") + "_";
					GameConnection view = null;
					switch (seat) {
						case 1 :
							view = new FirstSeatView(getContext(), DurakUiHelper.connectionMode, players);
							break;
						case 2 :
							view = new SecondSeatView(getContext(), DurakUiHelper.connectionMode, players);
							break;
						case 3 :
							view = new ThirdSeatView(getContext(), DurakUiHelper.connectionMode, players);
							break;
						case 4 :
							view = new FourthSeatView(getContext(), DurakUiHelper.connectionMode, players);
							break;
					}
					((MainActivity) getContext()).showView(view, data[1] + "_" + data[2] + "_" + data[3] + "_" + data[4] + "_");
				} catch (Throwable x) {
					DurakUiHelper.logException("gomp", x);
				}
			}
		});
	}
}
