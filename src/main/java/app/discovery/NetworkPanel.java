/*
 * Joins a networked game through a server in two steps. A background thread resolves primaryHost,
 * sends the user id to port 16760, reads back a session port and opens the session socket there.
 * startReader1 then reads commands on that socket and dispatches them by their four-letter prefix,
 * sending "conf" for invitations, game and play messages. Invitations are sent from onClick and
 * answered from onStateChanged, and onInviteMessage sorts incoming ones by comparing the id fields
 * with the user's own id.
 */
package app.discovery;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import app.game.board.DurakUiHelper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public final class NetworkPanel extends GameView
{
 private Socket socket=null;
 /**
  * Holds the last text passed to setMessage and is used as the addressee of an invitation.
  */
 private String opponentName="";

 public NetworkPanel()
 {
  super(2);
  connectToHost();
 }

 private void connectToHost()
 {
  new Thread()
  {@Override public void run()
  {
   try {
    setStatusVisible(true);
    try {Thread.sleep(3000);} catch (Throwable t){}
    InetAddress addr;
    try {
     addr=InetAddress.getByName(DurakUiHelper.primaryHost);
    } catch (Throwable t) {DurakUiHelper.logDebug("djoc2","NO addr"); DurakUiHelper.showMessageById(27,1); setStatusVisible(false); return;}
    Socket s=new Socket();
    // The connect times out after 30 seconds; on failure the socket is closed, a message is shown
    // and the status is hidden.
    try {s.connect(new InetSocketAddress(addr,16760),30000);}
     catch (Throwable t) {try {s.close();} catch (Throwable t2) {} DurakUiHelper.showMessageById(27,1); setStatusVisible(false); return;}
    GameConnection.sendBytes(false,DurakUiHelper.userId.getBytes(),s.getOutputStream());
    // The host answers with the port of the session to join
    byte[] data=GameConnection.readMessage(s.getInputStream());
    try {s.close();} catch (Throwable t){}
    int len=data.length-3;
    // A reply of five or more bytes is read as a decimal port, and only 16761 to 16950 are
    // accepted: "16800" passes and "16760" is rejected. Text that is not a number throws, and the
    // outer catch shows the message.
    if (len>=5)
    {
     len=Integer.parseInt(new String(data,0,len));
     if ((len<=16760)||(len>16950)) {DurakUiHelper.showMessageById(26,1); return;}
     try {
      socket=new Socket(addr,len);
     } catch (Throwable t) {DurakUiHelper.logDebug("djoc5",t.getMessage()); setStatusVisible(false); DurakUiHelper.showMessageById(27,1); return;}
     if (socket==null) {DurakUiHelper.logError("djoc6","s_0"); DurakUiHelper.showMessageById(27,1); setStatusVisible(false);}
     startReader1();
     return;
    } else setStatusVisible(false);
    DurakUiHelper.showMessageById(27,1);
   } catch (Throwable t) {DurakUiHelper.logDebug("djoc",t.getMessage()); DurakUiHelper.showMessageById(27,1);}
   finally {setStatusVisible(false);}
  }}.start();
 }

 @Override void sendMessage(final String data)
 {
  try {
   // Writes only while the session socket exists and is connected; a failure is logged only when
   // the socket is not already dead.
   if ((socket!=null)&&(socket.isConnected())) GameConnection.sendBytes(false,data.getBytes(),socket.getOutputStream());
  } catch (Throwable t){if (!GameConnection.isSocketDead(socket)) {DurakUiHelper.logDebug("djow",t.getMessage());}}    
 }

 @Override public void onClick(final View panel,final int event)
 {
  super.onClick(panel,event);
  switch (event)
  {
   case 10:
    // The fields are "invi", own id, gender digit plus name, and addressee, which are the
    // positions onInviteMessage reads as data[1] to data[3].
    sendMessage("invi_"+DurakUiHelper.userId+(DurakUiHelper.isMale?"_1":"_0")+DurakUiHelper.userName+"_"+opponentName);
   break;
  }
 }

 @Override public void onHide()
 {
  try {
   super.onHide();
   // The socket stays open when keepSession is set.
   if (!keepSession) GameConnection.closeSocket(socket);
  } catch(Throwable t){DurakUiHelper.logDebug("djcl",t.getMessage());}
 }

 /**
  * Answers the invitation stored in nameFour. For "invi_A_1x_B" this gives "invi_A_" plus own
  * gender digit and name, then "_B" and "_1" or "_0" depending on state. Text with three or fewer
  * fields is sent back unchanged with "_0" added.
  */
 @Override protected void onStateChanged(boolean state)
 {
  String[] data=nameFour.split("_");
  sendMessage(data.length>3?"invi_"+data[1]+(DurakUiHelper.isMale?"_1":"_0")+DurakUiHelper.userName+"_"+data[3]+(state?"_1":"_0"):nameFour+"_0");
 }

 @Override public void setMessage(final String message)
 {
  super.setMessage(message);
  opponentName=message;
 }

 @Override protected void onInviteMessage(final String[] data)
 {
  try {
   if (data.length<4) return;
   // An invitation to this user is still answered below while another one is shown
   if ((DurakUiHelper.gameBoard.knockOverlay!=null)&&(data[3].compareTo(DurakUiHelper.userId)!=0)) return;
   // The own id in data[1] marks a message about this user's own invitation: a fifth field "1"
   // means accepted and any other value aborts. Without a fifth field only the status and
   // highlight are updated.
   if (data[1].compareTo(DurakUiHelper.userId)==0)
   {     
    if (data.length>4)
    {
     if (data[4].compareTo("1")==0)
     {
      phase=6;
      if (cancelButton.getParent()==null)
      {
       new Handler(getContext().getMainLooper()).post(new Runnable()
        {@Override public void run()
        {
         try {
          addView(cancelButton);
          cancelButton.setValue(2);
          bringChildToFront(statusIndicator);
         } catch (Throwable t) {DurakUiHelper.logException("djomi2",t);}
        }});
      }
     } else abort();
    }
    setStatusVisible(false);
    board.highlightItems();
   } else if (data[3].compareTo(DurakUiHelper.userId)==0)
   {
    // An invitation addressed to this user opens a knock built from the gender character and the
    // name; if a knock is already shown, the invitation is declined with "_0".
    if (DurakUiHelper.gameBoard.knockOverlay==null) DurakUiHelper.gameBoard.showKnock(data[2].charAt(0),data[2].substring(1));
     else sendMessage("invi_"+data[1]+(DurakUiHelper.isMale?"_1":"_0")+DurakUiHelper.userName+"_"+data[3]+"_0");
   }
  } catch (Throwable t) {DurakUiHelper.logDebug("djomi",t.getMessage());}
 }

 @Override protected void sendPlayRequest()
 {
  // Only sent in phase 8. For example, transfer rules on and two-vs-two off give "play_1_0_"
  // followed by variantCode.
  if (phase!=8) return;
  sendMessage("play_"+(DurakUiHelper.transferRules?"1_":"0_")+(DurakUiHelper.twoVsTwo?"1_":"0_")+DurakUiHelper.variantCode);
 }

 @Override void startReader1()
 {   
  // Any earlier reader is interrupted and its field cleared before the new one starts.
  if (readerThread1!=null) {readerThread1.interrupt(); readerThread1=null;}
  readerThread1=new Thread()
  {@Override public void run()
  {
   try {
    if (socket==null) {DurakUiHelper.logDebug("djor2","so_"); DurakUiHelper.showMessageById(27,1); return;}
    InputStream is;
    OutputStream os;
    try {is=socket.getInputStream(); os=socket.getOutputStream();} catch (Throwable t) {DurakUiHelper.logDebug("djor","is_"+t.getMessage()); DurakUiHelper.showMessageById(27,1); return;}
    byte[] data;
    int len;
    // The name is announced first. The loop then ends when readerThread1 is cleared, after a play
    // message, or when text shorter than four bytes arrives; in that last case the socket is
    // closed and an error is shown.
    sendMessage("name_"+(DurakUiHelper.isMale?"1":"0")+DurakUiHelper.userName);
    while (readerThread1!=null)
    {
     data=GameConnection.readMessage(is);
     len=data.length-3;
     if (len<4)
     {
      GameConnection.closeSocket(socket);
      if (readerThread1!=null) DurakUiHelper.showMessageById(27,1);
      break;
     }
     String[] messages=(new String(data,0,len)).split("_");
     // Longer messages carry a payload after the four-letter command
     if (len>4)
     {
      // The list payload starts after "list_" (five bytes) and is split on "|". A stored
      // invitation text becomes nameFour for onStateChanged, and "stol" with a payload puts this
      // socket into slot 1.
      if ("list".compareTo(messages[0])==0) board.showEntries((new String(data,5,len-5)).split("\\|"));
       else if ("stol".compareTo(messages[0])==0) {DurakUiHelper.cacheRef1=socket; onStolMessage(messages);}
       else if ("invi".compareTo(messages[0])==0) {GameConnection.sendBytes(false,"conf".getBytes(),os); nameFour=new String(data,0,len); onInviteMessage(messages);}
       else if ("game".compareTo(messages[0])==0) {GameConnection.sendBytes(false,"conf".getBytes(),os); onGameMessage(messages);}
       else if ("play".compareTo(messages[0])==0) {GameConnection.sendBytes(false,"conf".getBytes(),os); onPlayMessage(messages); break;}
     } else if ("vers".compareTo(messages[0])==0)
     {
      Context ctx=getContext();
      sendMessage("vers_"+ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),0).versionCode);
     } else if ("coun".compareTo(messages[0])==0) sendMessage("coun_"+Locale.getDefault().getDisplayCountry(Locale.US));
      else if ("foto".compareTo(messages[0])==0) {sendPhoto(socket); try {Thread.sleep(1000);} catch (Throwable t){}}
      else if ("stol".compareTo(messages[0])==0)
      {
       DurakUiHelper.cacheRef1=null;
       setStatusVisible(false);
       showStartScreen();
       DurakUiHelper.showMessageById(45,0);    
      }
    }
   } catch (Throwable t) {DurakUiHelper.logDebug("djor",t.getMessage());}
  }};
  readerThread1.start();
 }
}
