/*
 * Runs a Bluetooth lobby in which this device both looks for peers and accepts them. The
 * constructor turns the adapter on and, once it reports STATE_ON, asks for the device to be made
 * discoverable. setPanelEnabled runs a discovery thread whose receiver fills pairedDevices after
 * each scan, and setControlsEnabled runs an accept thread that answers incoming "invi_" messages.
 * Selecting a name through setMessage and then click event 10 fetches the peer's service UUIDs;
 * uuidReceiver then calls connectToDevice, which stores an accepted socket in one of the shared
 * DurakUiHelper socket slots. The acceptThread and connectThread fields act as stop tokens: a loop
 * ends once its field no longer points at its own thread.
 */
package app.discovery;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import app.game.board.DurakUiHelper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class BluetoothPanel extends GameView
{
 /**
  * discovering is cleared by the discovery receiver when a scan ends, which releases the wait in
  * the discovery thread; uuidResolved makes uuidReceiver act on only the first ACTION_UUID
  * broadcast after each connect click.
  */
 private boolean discovering, uuidResolved;
 /**
  * Owned by the accept thread; setControlsEnabled closes it and sets it to null, so a blocked
  * accept fails and the loop condition then ends that thread.
  */
 private BluetoothServerSocket serverSocket = null;
 /**
  * Chosen by exact name in setMessage; it stays null when the message matches no listed device,
  * and click event 10 then aborts.
  */
 private BluetoothDevice targetDevice = null;
 /**
  * Holds the devices from the last finished scan; this is the list shown on the board and searched
  * by setMessage.
  */
 private final List<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();
 private final List<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
 private BluetoothAdapter adapter = null;

 public BluetoothPanel()
 {
  super(1);
  try {
   // From API 18 the adapter comes from the BluetoothManager service; older versions use the
   // default adapter. The adapter is then renamed to the user's name, and that name is what peers
   // list and match on.
   if (Build.VERSION.SDK_INT>=18) adapter=((BluetoothManager)getContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    else adapter=BluetoothAdapter.getDefaultAdapter();
   adapter.setName(DurakUiHelper.userName);
   // The receiver ignores every state except STATE_ON and then unregisters itself, so the
   // discoverability request (600 seconds) is made once per panel.
   getContext().registerReceiver(new BroadcastReceiver()
   {
    @Override public synchronized void onReceive(final Context context, final Intent intent)
    {
     try {
      if (adapter.getState()!=BluetoothAdapter.STATE_ON) return;
      try {getContext().unregisterReceiver(this);} catch (Throwable t){}
      Intent intent2=new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
      intent2.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,600);
      ((Activity)getContext()).startActivityForResult(intent2,160760);
     } catch (Throwable t){DurakUiHelper.logException("dJb_2",t);}    
    }
   },new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
   // enable runs on a background thread after a 500 ms pause; if it succeeds, the resulting state
   // broadcast reaches the receiver above.
   new Thread()
   {@Override public void run()
   {
    try {Thread.sleep(500);} catch (Throwable t){}
    try {
     adapter.enable();
    } catch (Throwable t){DurakUiHelper.logDebug("djb2",t.getMessage());}    
   }}.start();
  } catch (Throwable t){DurakUiHelper.logException("djb",t);}    
 }
 
 /**
  * Uses the default adapter, cancels any running discovery and then switches the adapter off; it
  * does nothing when there is no adapter or it is already disabled.
  */
 public static void disableBluetooth()
 {
  try {
  BluetoothAdapter adapter=BluetoothAdapter.getDefaultAdapter();
  if ((adapter!=null)&&(adapter.isEnabled()))
  {
   if (adapter.isDiscovering()) adapter.cancelDiscovery();
   adapter.disable(); 
  }
  } catch (Throwable t){DurakUiHelper.logDebug("djbbo",t.getMessage());}
 }

 private final BroadcastReceiver discoveryReceiver=new BroadcastReceiver()
 {
  @Override public synchronized void onReceive(final Context context,final Intent intent)
  {
   try {
    String action=intent.getAction();
    if (action==null) return;
    if (BluetoothDevice.ACTION_FOUND.compareTo(action)==0)
    {
     BluetoothDevice device=(BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
     if (device==null) return;
     String name=device.getName();
     // Unnamed devices are dropped because selection works only by name; a name already collected
     // is skipped, so two devices with the same name appear once.
     if (name==null) return;
     if (name.length()==0) return;
     for (BluetoothDevice fdev:foundDevices) if (name.compareTo(fdev.getName())==0) return;
     foundDevices.add(device);
    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.compareTo(action)==0)
    {
     // At the end of a scan the found list replaces the shown list, so devices that are out of
     // range drop off. foundDevices is emptied for the next scan, and clearing discovering lets
     // the thread start that scan.
     pairedDevices.clear();
     pairedDevices.addAll(foundDevices);
     foundDevices.clear();
     board.showDevices(pairedDevices);
     discovering=false;
    }
   } catch(Throwable t) {DurakUiHelper.logDebug("djbbrd",t.getMessage());}
  }
 };

 /**
  * Writes the same bytes to each of the four shared slots that holds a connected BluetoothSocket;
  * empty or disconnected slots are skipped.
  */
 @Override void sendMessage(final String data)
 {
  try {
   if ((DurakUiHelper.cacheRef1!=null)&&(((BluetoothSocket)DurakUiHelper.cacheRef1).isConnected())) GameConnection.sendBytes(false,data.getBytes(),((BluetoothSocket)DurakUiHelper.cacheRef1).getOutputStream());
   if ((DurakUiHelper.cacheRef2!=null)&&(((BluetoothSocket)DurakUiHelper.cacheRef2).isConnected())) GameConnection.sendBytes(false,data.getBytes(),((BluetoothSocket)DurakUiHelper.cacheRef2).getOutputStream());
   if ((DurakUiHelper.cacheRef3!=null)&&(((BluetoothSocket)DurakUiHelper.cacheRef3).isConnected())) GameConnection.sendBytes(false,data.getBytes(),((BluetoothSocket)DurakUiHelper.cacheRef3).getOutputStream());
   if ((DurakUiHelper.cacheRef4!=null)&&(((BluetoothSocket)DurakUiHelper.cacheRef4).isConnected())) GameConnection.sendBytes(false,data.getBytes(),((BluetoothSocket)DurakUiHelper.cacheRef4).getOutputStream());
  } catch (Throwable t){DurakUiHelper.logDebug("djbw",t.getMessage());}    
 }
 
 private void connectToDevice(final BluetoothDevice device)
 {
  new Thread()
  {@Override public void run()
  {
   try {
    // Uses the same service UUID that the accept loop listens on, so two copies of this panel can
    // reach each other.
    BluetoothSocket socket=device.createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001300-0000-1000-8000-240822011607"));
    // When there is no socket or the connect fails, the socket is closed unless it is already
    // dead, and abort shows the last device list again.
    if (socket==null) {abort(); return;}
    try {
     socket.connect();
    } catch (Throwable t) {if (!GameConnection.isSocketDead(socket)) GameConnection.closeSocket(socket); abort(); return;}
    // The invitation is "invi_" followed by a gender digit and the user name, and it is the same
    // text that the accept loop builds for its own replies.
    GameConnection.sendBytes(false,("invi_"+(DurakUiHelper.isMale?"1":"0")+DurakUiHelper.userName).getBytes(),socket.getOutputStream());
    byte[] buf=GameConnection.readMessage(socket.getInputStream());
    // The last three bytes of a read message are not part of the text. Of what remains, at least
    // nine bytes are needed, as in "invi_0x_1".
    int len=buf.length-3;
    if (len<9){GameConnection.closeSocket(socket); abort(); return;}
    // The fields are split on "_": field 1 is the peer's gender digit plus name and field 2 must
    // be "1" for acceptance. For example, "invi_1sam_1" gives nameTwo "1sam".
    String[] data=(new String(buf,0,len)).split("_");
    if (data.length<3){GameConnection.closeSocket(socket); abort(); return;}
    if (data[2].compareTo("1")!=0){GameConnection.closeSocket(socket); abort(); return;}
    // Put the accepted peer into the first free slot
    if (DurakUiHelper.cacheRef3==null)
    {
     // Slots are filled in the order 3, 4, then 2; a socket arriving when all three are taken is
     // closed.
     phase=6;
     // Filling slot 3 or 4 shows the device list again and restarts discovery, which the click had
     // stopped, so more peers can be invited; filling slot 2 does not restart it.
     board.showDevices(pairedDevices);
     setPanelEnabled(true);
     DurakUiHelper.cacheRef3=socket;
     nameTwo=data[1];
     sendSelection();
     startReader3();
    } else if (DurakUiHelper.cacheRef4==null)
    {     
     board.showDevices(pairedDevices);
     setPanelEnabled(true);
     DurakUiHelper.cacheRef4=socket;
     nameThree=data[1];
     sendSelection();
     startReader4();
    } else if (DurakUiHelper.cacheRef2==null)
    {
     DurakUiHelper.cacheRef2=socket;
     nameOne=data[1];
     sendSelection();
     startReader2();
    } else GameConnection.closeSocket(socket);
    // This runs even when the socket was closed because every slot was taken. The cancel button is
    // added through the main looper because views may only change on the UI thread.
    setStatusVisible(false);
    if (cancelButton.getParent()==null)
    {
     new Handler(getContext().getMainLooper()).post(new Runnable()
      {@Override public void run()
      {
       try {
        addView(cancelButton);
        cancelButton.setValue(2);
        // Keeps the status indicator above the cancel button that was just added.
        bringChildToFront(statusIndicator);
       } catch (Throwable t) {DurakUiHelper.logException("djbc2",t);}      
      }});
    }
   } catch (Throwable t) {abort(); DurakUiHelper.logException("djbc",t);}
  }}.start();
 }
 
 @Override public void onClick(final View panel,final int event)
 {
  super.onClick(panel,event);
  switch (event)
  {
   case 10:
    // There is no selected device, so the attempt ends before listening or discovery is stopped.
    if (targetDevice==null) {abort(); break;}
    // Listening and discovery are both stopped while this connection is tried, and the device list
    // is cleared.
    setControlsEnabled(false);
    setPanelEnabled(false);
    board.showDevices(new ArrayList<BluetoothDevice>());
    try {
     getContext().registerReceiver(uuidReceiver,new IntentFilter(BluetoothDevice.ACTION_UUID));
    } catch (Throwable t){DurakUiHelper.logDebug("djbob","reg_"+t.getMessage());}
    // Reset before the fetch so that uuidReceiver handles exactly one result for this click.
    uuidResolved=false;
    try {
     // The UUIDs arrive later through an ACTION_UUID broadcast; a false return means none will
     // come, so the receiver is removed and the attempt aborted.
     if (targetDevice.fetchUuidsWithSdp()==false)
     {
      try {getContext().unregisterReceiver(uuidReceiver);} catch (Throwable t){}
      abort();
     }
    } catch (Throwable t) {DurakUiHelper.logException("djbob",t);}
   break;
  }
 }
 
 /**
  * It unregisters itself and sets uuidResolved before connecting, so a repeated broadcast cannot
  * open a second connection; the device is taken from the broadcast and not from targetDevice.
  */
 private final BroadcastReceiver uuidReceiver=new BroadcastReceiver()
 {
  @Override public synchronized void onReceive(final Context context,final Intent intent)
  {
   try {
    if (uuidResolved) return;
    String action=intent.getAction();
    if (action==null) return;
    if (BluetoothDevice.ACTION_UUID.compareTo(action)!=0) return;
    BluetoothDevice device=(BluetoothDevice)intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    uuidResolved=true;
    try {getContext().unregisterReceiver(this);} catch (Throwable t){}
    connectToDevice(device);
   } catch (Throwable t) {DurakUiHelper.logDebug("djbbru",t.getMessage());}
  }
 };
 
 @Override public void onHide()
 {
  // Removes uuidReceiver in case no UUID broadcast arrived; the error from a receiver that is not
  // registered is ignored.
  try {getContext().unregisterReceiver(uuidReceiver);} catch (Throwable t){}
  try {super.onHide();} catch (Throwable t){DurakUiHelper.logDebug("djcl",t.getMessage());}
 }
 
 @Override public void setMessage(final String message)
 {
  try {
   super.setMessage(message);
   targetDevice=null;
   for (BluetoothDevice device:pairedDevices) if (message.compareTo(device.getName())==0) {targetDevice=device; break;}
  } catch (Throwable t) {DurakUiHelper.logException("djbol",t);}
 }

 /**
  * The current listener and its thread are always torn down first, so false only stops listening
  * and true restarts it on a new thread.
  */
 @Override public void setControlsEnabled(final boolean state)
 {
  if (serverSocket!=null)
  {
   try {serverSocket.close();} catch (Throwable t) {}
   serverSocket=null;
  }
  if (acceptThread!=null) {acceptThread.interrupt(); acceptThread=null;}
  if (state==false) return;
  acceptThread=new Thread()
  {@Override public void run()
  {
   try {
    // If the first listen returns null, it is retried once after five seconds. A listen that
    // throws also leaves the socket null, so the error message is shown and the thread ends.
    serverSocket=adapter.listenUsingInsecureRfcommWithServiceRecord("Durak",UUID.fromString("00001300-0000-1000-8000-240822011607"));
    if (serverSocket==null)
    {
     try {Thread.sleep(5000);} catch (Throwable t){}
     serverSocket=adapter.listenUsingInsecureRfcommWithServiceRecord("Durak",UUID.fromString("00001300-0000-1000-8000-240822011607"));
    }
   } catch (Throwable t) {}
   try {
    if (serverSocket==null) {DurakUiHelper.logError("djba3","ss_"); DurakUiHelper.showMessageById(38,1); return;}    
    while ((serverSocket!=null)&&(acceptThread==this))
    {
     BluetoothSocket socket;
     // A failed accept retries the loop; once the socket is closed and set to null, or a newer
     // thread listens, the loop ends.
     try {socket=serverSocket.accept();} catch (Throwable t) {continue;}
     OutputStream os;
     try {os=socket.getOutputStream();} catch (Throwable t) {DurakUiHelper.logError("djba4","os_"); GameConnection.closeSocket(socket); continue;}
     // Text shorter than seven bytes, such as anything below "invi_0x", gets no reply and its
     // socket is closed.
     byte[] data=GameConnection.readMessage(socket.getInputStream());
     int len=data.length-3;
     if (len>=7)
     {
      // Both flags are cleared before each message. For an invitation the thread then polls
      // pending every 500 ms, and connected decides the answer.
      connected=false;
      pending=false;
      String message=new String(data,0,len);
      // While a knock overlay is shown, or when the text is not an invitation, connected stays
      // false and the peer receives a reply ending in "_0".
      if ((message.startsWith("invi_"))&&(DurakUiHelper.gameBoard.knockOverlay==null))
      {
       onInviteMessage(message.split("_"));
       // Wait until the invitation has been answered
       while (pending==false) {try {Thread.sleep(500);} catch (Throwable t){}}
      }
      String reply="invi_"+(DurakUiHelper.isMale?"1":"0")+DurakUiHelper.userName;
      if (connected)
      {
       // When the invitation is accepted, listening and discovery stop and the socket goes into
       // slot 1. Its reader starts before the "_1" reply is sent, and the thread returns without
       // closing the socket.
       setControlsEnabled(false);
       setPanelEnabled(false);
       DurakUiHelper.cacheRef1=socket;
       startReader1();
       GameConnection.sendBytes(false,(reply+"_1").getBytes(),os);
       return;
      }
      GameConnection.sendBytes(false,(reply+"_0").getBytes(),os);
     }
     GameConnection.closeSocket(socket);
    }
   } catch (Throwable t) {DurakUiHelper.logException("djba",t);}
  }};
  acceptThread.start();
 }
 
 /**
  * The current discovery and its thread are always stopped and the receiver removed; only true
  * starts a new thread, which registers the receiver again.
  */
 @Override public void setPanelEnabled(final boolean state)
 {
  discovering=true;
  if (adapter.isDiscovering()) adapter.cancelDiscovery();
  if (connectThread!=null) {connectThread.interrupt(); connectThread=null;}
  try {
   getContext().unregisterReceiver(discoveryReceiver);
  } catch (Throwable t){}
  if (state==false) return;
  connectThread=new Thread()
  {@Override public void run()
  {
   try {
    IntentFilter filter=new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    getContext().registerReceiver(discoveryReceiver,filter);
    foundDevices.clear();
    // Discovery restarts as soon as each scan finishes, until the thread reference is cleared or
    // points at a newer thread.
    while (connectThread==this)
    {
     discovering=true;
     adapter.startDiscovery();
     // Polls every 500 ms until the receiver reports that the scan has finished or this thread has
     // been replaced.
     while ((discovering)&&(connectThread==this)) {try {Thread.sleep(500);} catch (Throwable t){}}
    }
   } catch (Throwable t) {DurakUiHelper.logException("djbd",t);}
  }};
  connectThread.start();
 }

 @Override void abort()
 {
  // Shows the last scanned device list again, replacing the empty list that the connect click
  // displayed.
  board.showDevices(pairedDevices);
  super.abort();
 }
}
