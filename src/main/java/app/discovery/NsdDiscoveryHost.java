/*
 * Runs a local-network game lobby over Android NSD: it advertises a server socket as durak_ plus
 * the user name and browses for other services with that prefix. setControlsEnabled drives the
 * listening side and setPanelEnabled the browsing side; each stops what is running before
 * optionally starting again. The accept thread answers incoming invites, while picking a listed
 * game (setMessage, then click 10) resolves it and connectTo sends an invite and, if accepted,
 * stores the socket in a free DurakUiHelper.cacheRef slot. sendMessage writes to every connected
 * slot.
 */
package app.discovery;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.view.View;

import app.game.board.DurakUiHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/*
 * NSD (Network Service Discovery) lobby: advertises a local server socket and lists other games found on the network.
 */
public final class NsdDiscoveryHost extends GameView {
	/**
	 * Fixed at construction from the user name at that moment; also used to hide this device from
	 * discovery results.
	 */
	private final String serviceName = "durak_" + DurakUiHelper.userName;

	public NsdDiscoveryHost() {
		// Field initializers, including nsdManager and the listeners further down, run after
		// super(3) and before these two calls, so both calls can use them.
		super(3);
		setControlsEnabled(true);
		setPanelEnabled(true);
	}

	private ServerSocket serverSocket = null;
	private NsdServiceInfo selectedService = null;
	/**
	 * Kept unique by service name in onServiceFound; the board is redrawn from it after each
	 * change.
	 */
	private final List<NsdServiceInfo> foundServices = new ArrayList<NsdServiceInfo>();
	/**
	 * Set by the discovery listener's started and stopped callbacks; setPanelEnabled waits for
	 * false before starting a new discovery.
	 */
	private boolean discoveryRunning = false;

	@Override
	void setControlsEnabled(boolean enable) {
		// Closing the socket makes a blocked accept throw, which lets the old worker reach its
		// loop test and exit.
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Throwable e) {
			}
			serverSocket = null;
		}
		acceptThread = null;
		// Drops the advertisement; when enabling, the new worker registers again once its socket
		// exists.
		registerService(false);
		if (!enable)
			return;

		acceptThread = new Thread() {
			public void run() {
				try {
					try {
						// Port 0 lets the system choose a free port; registerService advertises
						// whichever port was chosen.
						serverSocket = new ServerSocket(0);
					} catch (Throwable e2) {
						DurakUiHelper.logDebug("djwa2", e2.getMessage());
					}
					if (serverSocket == null) {
						DurakUiHelper.logError("djwa3", "ss_");
						DurakUiHelper.showMessageById(38, 1);
						return;
					}
					registerService(true);
					// The loop runs until another call closes the socket and clears the field, or
					// starts a newer worker.
					while (serverSocket != null && acceptThread == this) {
						Socket clientSocket;
						try {
							clientSocket = serverSocket.accept();
						} catch (Throwable e1) {
							continue;
						}
						OutputStream os;
						try {
							os = clientSocket.getOutputStream();
						} catch (Throwable e2) {
							DurakUiHelper.logError("djwa4", "os_");
							GameConnection.closeSocket(clientSocket);
							continue;
						}
						InputStream is = clientSocket.getInputStream();
						byte[] content = GameConnection.readMessage(is);
						// The last 3 bytes that readMessage returns are not part of the text;
						// invi_1x plus those 3 bytes gives length 7, the shortest message handled.
						int length = content.length - 3;
						if (length >= 7) {
							// Both flags are cleared here and read below: the loop waits for
							// pending to turn true and connected picks the reply.
							connected = false;
							pending = false;
							String invite = new String(content, 0, length);
							// An invite arriving while knockOverlay is shown, or any other text,
							// is not offered and gets the _0 reply.
							if (invite.startsWith("invi_") && DurakUiHelper.gameBoard.knockOverlay == null) {
								NsdDiscoveryHost.super.onInviteMessage(invite.split("_"));
								// Polls every 500 ms with no time limit until pending is true.
								while (!pending) {
									try {
										Thread.sleep(500);
									} catch (Throwable e) {
									}
								}
							}
							// Reply is invi_, a gender digit, the user name, then _1 or _0; a male
							// user named x answers invi_1x_1 on acceptance, and connectTo on the
							// other device checks the part after the second underscore.
							invite = "invi_" + (DurakUiHelper.isMale ? "1" : "0") + DurakUiHelper.userName;
							if (connected) {
								// Stops listening and browsing before keeping the socket; the
								// return then ends this worker, leaving the client socket open in
								// cacheRef1.
								setControlsEnabled(false);
								setPanelEnabled(false);
								DurakUiHelper.cacheRef1 = clientSocket;
								NsdDiscoveryHost.super.startReader1();
								GameConnection.sendBytes(false, (invite + "_1").getBytes(), os);
								return;
							}
							// Declined invites get _0 and the connection is closed below; messages
							// shorter than 7 bytes are closed with no reply.
							GameConnection.sendBytes(false, (invite + "_0").getBytes(), os);
						}
						GameConnection.closeSocket(clientSocket);
					}
				} catch (Throwable e) {
					DurakUiHelper.logException("djwa", e);
				}
			}
		};
		acceptThread.start();
	}

	@Override
	void setPanelEnabled(boolean enable) {
		try {
			// Any running discovery is stopped first; the error thrown when none is running is
			// ignored.
			nsdManager.stopServiceDiscovery(discoveryListener);
		} catch (Throwable e1) {
		}
		if (!enable)
			return;
		foundServices.clear();
		board.showServices(foundServices);
		new Thread() {
			public void run() {
				try {
					// Waits until the listener reports that discovery stopped, so the same
					// listener is not handed to discoverServices while still in use.
					while (discoveryRunning) {
						try {
							Thread.sleep(500);
						} catch (Throwable e) {
						}
					}
					try {
						nsdManager.discoverServices("_http._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
					} catch (Throwable e) {
						DurakUiHelper.logDebug("djwd", e.getMessage());
					}
				} catch (Throwable e) {
					DurakUiHelper.logDebug("djwd", e.getMessage());
				}
			}
		}.start();
	}

	@Override
	void sendMessage(String message) {
		try {
			// Sends to each slot holding a connected socket; one try covers all four, so an error
			// on one slot skips the slots after it.
			if (DurakUiHelper.cacheRef1 != null && ((Socket) DurakUiHelper.cacheRef1).isConnected()) {
				GameConnection.sendBytes(false, message.getBytes(), ((Socket) DurakUiHelper.cacheRef1).getOutputStream());
			}
			if (DurakUiHelper.cacheRef2 != null && ((Socket) DurakUiHelper.cacheRef2).isConnected()) {
				GameConnection.sendBytes(false, message.getBytes(), ((Socket) DurakUiHelper.cacheRef2).getOutputStream());
			}
			if (DurakUiHelper.cacheRef3 != null && ((Socket) DurakUiHelper.cacheRef3).isConnected()) {
				GameConnection.sendBytes(false, message.getBytes(), ((Socket) DurakUiHelper.cacheRef3).getOutputStream());
			}
			if (DurakUiHelper.cacheRef4 != null && ((Socket) DurakUiHelper.cacheRef4).isConnected()) {
				GameConnection.sendBytes(false, message.getBytes(), ((Socket) DurakUiHelper.cacheRef4).getOutputStream());
			}
		} catch (Throwable e) {
			DurakUiHelper.logDebug("djww", e.getMessage());
		}
	}

	@Override
	public void onClick(View v, int eid) {
		super.onClick(v, eid);
		switch (eid) {
		case 10: {
			// Without a service chosen through setMessage the click aborts.
			if (selectedService == null) {
				abort();
				break;
			}
			// Stops the server and its advertisement before joining; resolveListener then calls
			// connectTo or aborts.
			setControlsEnabled(false);
			try {
				nsdManager.resolveService(selectedService, resolveListener);
			} catch (Throwable e) {
				DurakUiHelper.logDebug("djwob", e.getMessage());
			}
			break;
		}
		}
	}

	private void connectTo(final NsdServiceInfo server) {
		new Thread() {
			public void run() {
				try {
					Socket peerSocket;
					try {
						peerSocket = new Socket(server.getHost(), server.getPort());
					} catch (Throwable e) {
						NsdDiscoveryHost.super.abort();
						return;
					}
					OutputStream os = peerSocket.getOutputStream();
					// Sent without a _1 or _0 suffix; the host's accept loop replies with its own
					// invite plus that suffix.
					String invite = "invi_" + (DurakUiHelper.isMale ? "1" : "0") + DurakUiHelper.userName;
					GameConnection.sendBytes(false, invite.getBytes(), os);
					InputStream is = peerSocket.getInputStream();
					byte[] content = GameConnection.readMessage(is);
					int length = content.length - 3;
					// 9 is the shortest accepted reply: invi_, a gender digit, one name character
					// and _1.
					if (length < 9) {
						GameConnection.closeSocket(peerSocket);
						NsdDiscoveryHost.super.abort();
						return;
					}
					// invi_1x_1 splits into invi, 1x and 1, so the stored name keeps the leading
					// gender digit.
					String[] inviteParts = (new String(content, 0, length)).split("_");
					if (inviteParts.length < 3) {
						GameConnection.closeSocket(peerSocket);
						NsdDiscoveryHost.super.abort();
						return;
					}
					if (inviteParts[2].compareTo("1") != 0) {
						GameConnection.closeSocket(peerSocket);
						NsdDiscoveryHost.super.abort();
						return;
					}
					// The first free slot is filled in the order 3, 4, 2. Slot 3 also sets phase
					// 6. When all three are taken, the socket is closed.
					if (DurakUiHelper.cacheRef3 == null) {
						NsdDiscoveryHost.this.phase = 6;
						DurakUiHelper.cacheRef3 = peerSocket;
						NsdDiscoveryHost.this.nameTwo = inviteParts[1];
						NsdDiscoveryHost.super.sendSelection();
						NsdDiscoveryHost.super.startReader3();
					} else if (DurakUiHelper.cacheRef4 == null) {
						DurakUiHelper.cacheRef4 = peerSocket;
						NsdDiscoveryHost.this.nameThree = inviteParts[1];
						NsdDiscoveryHost.super.sendSelection();
						NsdDiscoveryHost.super.startReader4();
					} else if (DurakUiHelper.cacheRef2 == null) {
						DurakUiHelper.cacheRef2 = peerSocket;
						NsdDiscoveryHost.this.nameOne = inviteParts[1];
						NsdDiscoveryHost.super.sendSelection();
						NsdDiscoveryHost.super.startReader2();
					} else
						GameConnection.closeSocket(peerSocket);
					// Runs whether or not a slot was free.
					NsdDiscoveryHost.super.setStatusVisible(false);
					if (cancelButton.getParent() == null) {
						// View changes are posted to the main looper because this runs on a worker
						// thread.
						new Handler(getContext().getMainLooper()).post(new Runnable() {
							public void run() {
								try {
									addView(cancelButton);
									cancelButton.setValue(2);
									bringChildToFront(statusIndicator);
								} catch (Throwable e) {
									DurakUiHelper.logException("djbc2", e);
								}
							}
						});
					}
				} catch (Throwable e) {
					NsdDiscoveryHost.super.abort();
					DurakUiHelper.logDebug("djwc", e.getMessage());
				}
			}
		}.start();
	}

	private final NsdManager.RegistrationListener registrationListener = new NsdManager.RegistrationListener() {
		@Override
		public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
		}

		@Override
		public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
		}

		@Override
		public void onServiceUnregistered(NsdServiceInfo arg0) {
		}

		@Override
		public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
		}
	};

	private void registerService(boolean enable) {
		try {
			// Unregistering a listener that is not registered throws; that error is ignored, so
			// this can run when nothing is advertised.
			nsdManager.unregisterService(registrationListener);
		} catch (Throwable e) {
		}
		if (!enable)
			return;

		try {
			// Skipped when the server socket failed to open or has already been cleared.
			if (serverSocket != null) {
				NsdServiceInfo serviceInfo = new NsdServiceInfo();
				serviceInfo.setServiceType("_http._tcp.");
				serviceInfo.setServiceName(serviceName);
				serviceInfo.setPort(serverSocket.getLocalPort());
				nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
			}
		} catch (Throwable e) {
			DurakUiHelper.logException("djwr", e);
		}
	}

	@Override
	public void setMessage(String message) {
		try {
			super.setMessage(message);
			// Cleared first so an unmatched name leaves nothing selected; a service matches only
			// by the full name durak_ plus the message.
			selectedService = null;
			for (NsdServiceInfo fs : foundServices) {
				if (("durak_" + message).compareTo(fs.getServiceName()) == 0) {
					selectedService = fs;
					break;
				}
			}
		} catch (Throwable e) {
			DurakUiHelper.logDebug("djwol", e.getMessage());
		}
	}

	/**
	 * Taken from the game board's context when the object is built.
	 */
	private final NsdManager nsdManager = (NsdManager) DurakUiHelper.gameBoard.getContext().getSystemService(Context.NSD_SERVICE);

	private final NsdManager.DiscoveryListener discoveryListener = new NsdManager.DiscoveryListener() {
		@Override
		public void onStartDiscoveryFailed(String serviceType, int errorCode) {
		}

		@Override
		public void onStopDiscoveryFailed(String serviceType, int errorCode) {
		}

		@Override
		public void onServiceLost(NsdServiceInfo serviceInfo) {
			try {
				String serviceName = serviceInfo.getServiceName();
				if (!serviceName.startsWith("durak_"))
					return;
				// Removes at most one entry; the break right after remove ends the loop before the
				// iterator is used again.
				for (NsdServiceInfo fs : foundServices) {
					if (serviceName.compareTo(fs.getServiceName()) == 0) {
						foundServices.remove(fs);
						board.showServices(foundServices);
						break;
					}
				}
			} catch (Throwable e) {
				DurakUiHelper.logDebug("djwdlsl", e.getMessage());
			}
		}

		@Override
		public void onServiceFound(NsdServiceInfo serviceInfo) {
			try {
				String serviceName = serviceInfo.getServiceName();
				if (!serviceName.startsWith("durak_"))
					return;
				// Leaves out this device's own advertisement.
				if (serviceName.equals(NsdDiscoveryHost.this.serviceName))
					return;
				// A name already listed is skipped, so a service reported twice appears once.
				for (NsdServiceInfo fs : foundServices) {
					if (serviceName.compareTo(fs.getServiceName()) == 0) {
						return;
					}
				}
				foundServices.add(serviceInfo);
				board.showServices(foundServices);
			} catch (Throwable e) {
				DurakUiHelper.logDebug("djwdlsf", e.getMessage());
			}
		}

		@Override
		public void onDiscoveryStopped(String serviceType) {
			discoveryRunning = false;
		}

		@Override
		public void onDiscoveryStarted(String serviceType) {
			discoveryRunning = true;
		}
	};

	private final NsdManager.ResolveListener resolveListener = new NsdManager.ResolveListener() {
		@Override
		public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
			// A failed resolve aborts the join started by click 10.
			NsdDiscoveryHost.super.abort();
		}

		@Override
		public void onServiceResolved(NsdServiceInfo serviceInfo) {
			if (serviceInfo == null) {
				DurakUiHelper.logDebug("djwrl", "si_null");
				return;
			}
			connectTo(serviceInfo);
		}
	};
}
