package com.wn.rdbd.dmi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Vector;

/** an instance of this class is used to control ONE CIM Port.
 * It establish a connection to it via TCPIP, writes commands on it and listens for answers (events).
 */
public class ForwardTCPIPPort
{  public static final String SVN_REVISION        = "$Revision:: 6590             $";
   public static final String SVN_DATE            = "$LastChangedDate:: 2011-09-28 10:56:32#$";

   /**
    * -1 until set by the constructor; the thread connects to localhost on this port.
    */
   int portNumber   = -1;
   /** lock for the access to the socket and its streams */
   Object SocketSync = new Object();
   Socket       theSocket = null;
   PrintWriter out=null;
   BufferedReader in=null;
   /** the lines of the package currently being received,
    *  filled by background Thread.  */
   Vector  currentPackage   = new Vector();
   /**
    * Set only by the background thread under AnswerSync and read once by sendGetCommand, which
    * clears it.
    */
   String[] lastGetAnswer = null;
   Object AnswerSync = new Object();

   Thread theThread;
   /**
    * Set by stopListenerThread; BackgroundThread ends before its next read or connect.
    */
   volatile boolean endBackgroundThread = false;

   static void Debug(String s)
   {  if (Utils.isDebug())
         System.out.println(JavaCIMAdapter.getMilliSeconds()+" msec:JavaCIMAdapter.ForwardTCPIPPort:"+s);
   }

   public ForwardTCPIPPort(int _portNumber)
   {  portNumber = _portNumber;
   }

   void startListenerThread()
   {
      /** this thread class to implement the background-thread which listens to the socket */
      class ListenerThread extends Thread
      { ForwardTCPIPPort me;
        ListenerThread(ForwardTCPIPPort me) { this.me = me; }
        public void run()   { me.BackgroundThread(); }
      }
      theThread = new ListenerThread(this);
      endBackgroundThread  = false;
      theThread.start();
   }

   void stopListenerThread()
   {  endBackgroundThread = true;
   }

   /** sends a command to the cim and wait for the return of the answer.<br>
    */
   String[]  sendGetCommand(String command, int tmo)
   {  String ret[] = null;
      Debug("{sendGetCommand+"+portNumber+"('"+command+"', tmo="+tmo+")");

      // Holding AnswerSync for the whole exchange lets only one command wait at a time, and the
      // answer cannot be stored before wait() releases the lock.
      synchronized(AnswerSync)     // sync on
      { if (theSocket == null)
        {  Debug("}sendGetCommand+"+portNumber+"(..) returnes null (no connection)");
           return null;
        }
        // Clearing old answers and partial answer lines first keeps a stale reply from being
        // returned for this command; the lines of an event still being received are kept.
        lastGetAnswer = null;
        synchronized(currentPackage)
        {  if (currentPackage.size() > 0 && !((String)currentPackage.elementAt(0)).startsWith("notify"))
              currentPackage.setSize(0);
        }

        try
        {  synchronized(SocketSync)
           {  if (out!=null)
              {  out.write(command+JavaCIMAdapter.NL);
                 out.flush();
                 if (out.checkError()) throw new IOException("writing to port "+portNumber+" failed");
                 Debug("  sendGetCommand+"+portNumber+":write '"+command+JavaCIMAdapter.NL+"'...");
              }
              else Debug("sendGetCommand() OUT =null!!");
           }
        }
        catch(Exception e)
        {  System.out.println("JavaCIMAdapter.FormwardTCPIPPort error:"+e.getMessage());
           e.printStackTrace();
           Debug("}sendGetCommand+"+portNumber+"(..) returnes null");
           return null;
        }
        try {
           Debug("  sendGetCommand.wait()-start");
           // Gives up after tmo ms; with no answer by then, ret is null. A tmo of 0 waits until an
           // answer arrives.
           AnswerSync.wait(tmo);
           Debug("  sendGetCommand.wait()-end");
        }
        catch(InterruptedException e2)
        {  Thread.currentThread().interrupt();
        }
        ret = lastGetAnswer;
        // Cleared so a late answer is not mistaken for the reply to the next command.
        lastGetAnswer = null;
      }
      Debug("}sendGetCommand+"+portNumber+"(..) returnes");
      return ret;
   }

   void BackgroundThread()
   {  Debug("backgroundthread started ");
      while(!endBackgroundThread)
      {  synchronized(SocketSync)
         {  if (theSocket == null)
            {  try
               {  Debug("trying to connect to socket 'localhost' "+portNumber+" ...");
                  // Connecting while holding SocketSync makes sendGetCommand wait until the
                  // connect attempt ends.
                  theSocket = new Socket("localhost", portNumber);
                  out = new PrintWriter(theSocket.getOutputStream(), true);
                  in = new BufferedReader(
                              new InputStreamReader(
                              theSocket.getInputStream()));
                  Debug("CONNECTION TO  socket 'localhost' "+portNumber+" was sucessful!");
               }
               catch (UnknownHostException e2)
               {  // no connection to host, sleep 10sec and try again
                  Debug("connecting to socket localhost "+portNumber+" failed: "+e2.getMessage());
                  // Each failed attempt sleeps 10 s while holding SocketSync, then retries until
                  // stopListenerThread is called.
                  Utils.Wait(10000);
                  Debug("connecting to socket localhost "+portNumber+" : try again");
                  continue;
               }
               catch (IOException e)
               {  Debug("connecting to socket localhost "+portNumber+" failed Couldn't get I/O for connection : "+e.getMessage());
                  Utils.Wait(10000);
                  if (theSocket!=null)
                  {  try { theSocket.close(); } catch (IOException ioe) {}
                     theSocket = null;
                  }
                  Debug("connecting to socket localhost "+portNumber+" : try again");
                  continue;
               }
            }
         }
         // so here we have a socket-connection
         try
         {
            // CIM-client is open, listen for messages
            String fromSocket;
            Debug("  BackgroundThread-before ReadLine");
            // Blocks without holding SocketSync, so commands can be written while the thread waits
            // here.
            fromSocket = in.readLine();
            // end of stream: the peer closed the connection, reconnect
            if (fromSocket == null)
               throw new IOException("connection closed by peer");
            Debug("  BackgroundThread-after ReadLine, returns length "+fromSocket.length()+":"+fromSocket.trim());

            // have we got a read message?
            currentPackage.add(fromSocket);
            // An empty or blank line ends a package; the size check always holds, because the line
            // was just added.
            if (fromSocket.trim().length() == 0  // means that the package is complete
                && currentPackage.size() > 0)
            {  if (((String)currentPackage.elementAt(0)).startsWith("notify"))
               {  // it is an event, so we do a notify
                  String[] a = new String[currentPackage.size()];
                  currentPackage.copyInto(a);
                  currentPackage.setSize(0);
                  // The trailing blank line is kept in the array.
                  ConfigParameter.tcpServer.addMonitoringEntry0(a, false);
               }
               else
               {  // it is the answer to a command
                  Debug("{BackgroundThread: Answer of a command received...");
                  // The notify happens under the same lock the sender waits on, so the answer is
                  // stored before the sender continues.
                  synchronized(AnswerSync)
                  {  String[] a = new String[currentPackage.size()];
                     currentPackage.copyInto(a);
                     lastGetAnswer = a;
                     currentPackage.setSize(0);

                     // and send back the answer
                     AnswerSync.notify();
                  }
               }
            }
         }
         catch (IOException e)
         {  Debug("reading from socket localhost "+portNumber+" failed Couldn't get I/O for connection : "+e.getMessage());
            // After a read error or end of stream the streams are closed and the socket cleared,
            // so the next pass reconnects.
            synchronized(SocketSync)
            {  try{in.close();} catch (IOException e2) {}
               out.close();
               try{ theSocket.close(); } catch (IOException ioe) {}
               theSocket = null;
            }
         }
      } // end of while (alive)
   }
}
