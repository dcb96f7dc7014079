/*
 * Runs a line-based text command server on one TCP port, answering inventory queries, method calls
 * and optional file reads, and pushing monitoring entries to every connected client. startServer
 * opens the ServerSocket and starts an accept thread running runServer. When async sending is on,
 * it also starts a sender thread that drains the monitoringJobs queue. runServer gives each
 * accepted socket one of five slots and runs runConnection in its own thread; that method reads
 * lines, dispatches to the cmd methods and writes ISO-8859-1 answers. connectionsOut is shared
 * between connection threads and monitoring writers, and stopServer clears the running flags and
 * joins both threads.
 */
package com.wn.rdbd.dmi;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.StringTokenizer;

/** <h3>JavaPos CIM Adapter: communication class over TCP/IP.</h3><p> 
 * This class is a simple TCP/IP server.
 * The server waits on the designated TCP/IP port. <p>
 * 
 * Depending on the configuration the server accepts only connections from the 
 * local IP address (127.0.0.1) or from all addresses.<p>
 * 
 * The commands are ASCII text. There are:
 * <ul>
 * <li><code>get [all | devCat[.openName]] </code> 
 * <li> gete [all | devCat[.openName]] 
 * <li> getd [all | devCat[.openName]] 
 * <li> setmode ascii lf|crlf|uue 
 * <li> call [devCat][.openName] methodName arg1 arg2 ...
 * <li> getfile fileName (only if enabled)
 * <li> quit
 *  
 * </ul>
 */
public class  TCPServer {
    
    /**
     * The peer address counts as local only when its textual form matches this string exactly.
     */
    private static final String LOCAL_HOST = "127.0.0.1"; 
    /**
     * Set once by the constructor and used only when startServer binds the ServerSocket.
     */
    private int                  port;
    /**
     * runServer reads this for each accepted socket, so a change affects only later connections,
     * not those already open.
     */
    private boolean              flagOnlyLocalHost       = true;
    /**
     * Read for each getfile command and each help text, so a change also applies to connections
     * that are already open.
     */
    private boolean              flagCommandGetFile      = false;

    /**
     * Loop condition of runServer and of every runConnection; startServer sets it and stopServer
     * clears it.
     */
    boolean           serverThreadIsRunning              = false;
    Thread            serverThread                             = null;
    
    /**
     * Size of both slot arrays; once every slot is taken, runServer closes a further client
     * without a reply.
     */
    static final int TCP_CONNECTION_MAX             = 5;
  
    /**
     * Slot i holds the output stream of connection i while its command loop runs, and null
     * otherwise; the monitoring writer skips null slots.
     */
    DataOutputStream  []	connectionsOut		= new DataOutputStream [ TCP_CONNECTION_MAX];
    /**
     * Slot i holds the thread of connection i; runServer takes the first null slot, and
     * runConnection clears the slot only as its last step.
     */
    Thread            []	connections		= new Thread           [ TCP_CONNECTION_MAX]; 
    private ServerSocket 	theServerSocket		= null;
    
    /** Modes/Variables,
     * ascii means translation from \n to the ascii/line end character(s)
     * we have   \n, \r\n and uuencoded
     */		
    String CR = "\r\n";  
    /**
     * Line-end mode used by getfile: "lf" sends the bytes unchanged, "crlf" writes \r before each
     * \n, and "uue" uuencodes. It is a server field, so setmode on one connection changes getfile
     * for all of them.
     */
    private String modeAscii = "lf";
    /**
     * The only values cmdSetMode accepts for the ascii mode.
     */
    private String [] modeValuesAscii = { "lf", "crlf", "uue" };

    /**
     * Receives a monitoring entry for each rejected remote connection; may be null, in which case
     * rejections are only logged.
     */
    private JavaCIMAdapter javaCIMAdapter = null;
    
    // async buffer for notification records -----------------------------------
    boolean 		flagSendMonitoringAsync	= true;
    /**
     * FIFO queue of String[] entries, filled by addMonitoringEntry0 and emptied by
     * runMonitoringSendThread. It is also the lock and wait/notify monitor for both. At most 999
     * entries are kept, and further entries are dropped.
     */
    private Object []			monitoringJobs = new Object [ 1000];
    /**
     * Number of queued entries; positions 0 to monitoringJobsMax-1 are valid, with the oldest at
     * 0.
     */
    private int					monitoringJobsMax = 0;
    Thread 						monitoringSendThread            = null;
    boolean 					monitoringSendThreadIsRunning = false;
 
    /**
     * constructor of TCPServer
     * @param ja the adapter receiving the monitoring entries of rejected connections
     * @param n the port number
     */
    public TCPServer( JavaCIMAdapter ja, int n) {
        // Nothing is opened here; startServer must be called to bind the port.
        port = n;
        this.javaCIMAdapter = ja;
    }
    
    /** start the TCP/IP Server ...
     * and do watch connections ...
     *
     */
    public void startServer() {
        JavaCIMAdapter.Debug("TCPServer.startServer()");
        try {
            // Backlog of 5 pending connections on all local addresses, so the localhost
            // restriction is enforced only after accept in runServer.
            theServerSocket = new ServerSocket ( port, 5);
        } catch ( SecurityException e) {
            // On failure neither thread is started and serverThread stays null, so stopServer
            // returns right after its close attempt.
            JavaCIMAdapter.Debug("TCPServer: Unable to open TCP/IP port "+port +".  Security Exception,  no embedded TCP server started; "+e.getMessage()+"; ignored.");
            return;       
        } catch ( Exception e) {
            JavaCIMAdapter.Debug("TCPServer: Unable to open TCP/IP port "+port +".  No embedded TCP server started;"+e.getMessage()+"; ignored.");
            return;       
        }
        JavaCIMAdapter.Debug("TCPServer: server started at port "+port);
        class serverTh extends Thread {
            TCPServer t = null;
            public serverTh( TCPServer t) { this.t = t;}
            public void run() {
                setName("WNJavaCIMAdapter.TCPServer.serverThread");
                t.runServer();
            }
        };
        // The running flag is set before start so that the loop condition in runServer is already
        // true when the thread begins.
        serverThread = new serverTh( this);
        serverThreadIsRunning = true; 
        serverThread.start();
        
        // Read once here, so setFlagSendMonitoringAsync must be called before startServer to get
        // the sender thread.
        if ( flagSendMonitoringAsync ) {
            class monitoringSendTh extends Thread {
                TCPServer t = null;
                public monitoringSendTh( TCPServer t) { this.t = t;}
                public void run() {
                    setName("WNJavaCIMAdapter.TCPServer.monitoringSendThread");
                    t.runMonitoringSendThread();
                }
            };
            monitoringSendThread = new monitoringSendTh( this);
            // Set before start so the sender loop in runMonitoringSendThread runs at least once.
            monitoringSendThreadIsRunning = true; 
            monitoringSendThread.start();
       }
    }
    
    /** 
     * this will stop the TCP/IP Server
     */ 
    public void stopServer() {
        JavaCIMAdapter.Debug("TCPServer.stopServer()");
        // Closing the socket makes a blocked accept() throw; runServer then sleeps 1 s, by which
        // time the flag below is false, and its loop ends.
        try { // may yield an IOException or a SocketException 
            if ( theServerSocket != null) 
                theServerSocket.close();
        } catch ( IOException e) {
            
        }
        // Returns here when startServer never ran or failed to open the port.
        if ( serverThread == null) return;
        
        // This also ends each connection loop, but only after that connection's current blocking
        // read returns; connection threads are not joined.
        serverThreadIsRunning = false;
        try {
            // Waits at most 5 s, which covers the 1 s pause runServer makes after the failed
            // accept.
            serverThread.join( 5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        if ( flagSendMonitoringAsync ) {
            if ( monitoringSendThread == null) return;
            // The flag is cleared before notify, under the same lock the sender holds while it
            // checks the flag before wait(). Either the sender sees false and skips waiting, or it
            // is already waiting and gets this notify.
            monitoringSendThreadIsRunning = false;
            synchronized ( monitoringJobs) {
                JavaCIMAdapter.Debug("stopServer: notify() MonitoringThread"); 
                monitoringJobs.notify();
            }
            try {
                monitoringSendThread.join( 5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /** 
     *  the server sends @sl to all connections.
     * @param sl
     */
    public void addMonitoringEntry( String [] sl) {
        // Delegates with parameter names enabled, so each line goes out as
        // "notify.<name>=<value>".
        addMonitoringEntry0( sl, true); // default true thus notify.date= ...
    } 
    
    /** 
     *  the server sends @sl to all connections. 
     * @param sl
     * @param flagParameterNames
     */
    public void addMonitoringEntry0( String [] sl, boolean flagParameterNames) {
        // Names for the positional entries of sl; with flagParameterNames, sl[1]="2" becomes
        // "notify.severity=2".
        String [] parameterNames = {
                "date", "severity", "computerName", "componentname", "instanceName", 
                "monitoringCode","monitoringCodeExtended", "text", "additionalText"
        };
        // A null entry is ignored in both sending modes.
        if ( sl == null) return;
        String [] slWithNames = new String[ sl.length];
        if ( flagParameterNames) {
            for ( int i=0; i<sl.length; i++)
                slWithNames[i] = "notify." + parameterNames[i] + "=" + sl[i];
        } else {
            // Without names, entries are copied unchanged; entries after the ninth stay null and
            // are skipped when sent, so an 11-entry array sends only 9 lines.
            for ( int i=0; i < sl.length && i < parameterNames.length; i++) 
                slWithNames[i] = sl[i];
        }
        // Writes on the caller's thread to all connections before returning.
        if ( ! flagSendMonitoringAsync) { // intern wait mode
            addMonitoringEntryIntern( slWithNames);
            return;
        }
        // Enqueues under the queue lock; while the sender thread is writing it holds this lock, so
        // the caller blocks until the queue has been sent.
        synchronized ( monitoringJobs) {
            JavaCIMAdapter.Debug("TCPServer.addMonitoringEntry: monitoringJobs.add() (size="+(monitoringJobsMax+1)+")");
            // When 999 entries are queued, the entry is dropped without notice, but notify still
            // wakes the sender.
            if ( monitoringJobsMax < monitoringJobs.length-1)
                monitoringJobs[ monitoringJobsMax++] = slWithNames;
            monitoringJobs.notify(); // notifying others ...
        }
    }
    
    /**
     * Writes one entry to every open connection: the non-null lines, each ended by CR, then one
     * more CR as a blank-line terminator. An entry made only of nulls sends nothing. A write error
     * on one connection is logged, and the loop goes on to the next slot.
     */
    private void addMonitoringEntryIntern( String [] sl) {
        if ( sl == null) return;
        boolean flagSomethingSent = false;
        for ( int i = 0; i< connectionsOut.length; i++) {
            DataOutputStream out = connectionsOut[i]; // the slot may be cleared meanwhile
            if ( out == null) continue;
            try {
                // Reset for each connection so that the check below reflects only this entry's
                // lines.
                flagSomethingSent = false;
                String s = ""; // written at once, so no answer of the connection thread comes between its lines
                for ( int j = 0; j < sl.length; j++) {
                    if ( sl[j] == null) continue;
                    s += sl[j] + CR;
                    flagSomethingSent = true;
                }
                if ( flagSomethingSent)
                    out.write( string2byteArray( s + CR)); // with an empty line ...
            } catch (IOException e) {
            	JavaCIMAdapter.eDebug( "TCPServer.addMonitoringEntry("+sl.toString()+"): error: "+e.getMessage());
            	if ( JavaCIMAdapter.isErrorDebug()) e.printStackTrace();
            }
        }
    }
    /** 
     * @return get the flag for "only localhost connections" allowed
     */
    public boolean isFlagOnlyLocalHost() {
        return flagOnlyLocalHost;
    }
    /** 
     * @param flagOnlyLocalHost set the flag for "only localhost connections" allowed
     */
    public void setFlagOnlyLocalHost( boolean flagOnlyLocalHost) {
        this.flagOnlyLocalHost = flagOnlyLocalHost;
    }

    /** 
     * @param flagCommandGetFile set the flag for "getfile" command allowed
     */
    public void setFlagCommandGetFile( boolean flagCommandGetFile) {
        this.flagCommandGetFile = flagCommandGetFile;
    }
   
    /** 
     * @param flag set the flag for "async monitoring send" allowed
     */
    public void setFlagSendMonitoringAsync( boolean flag) {
        // Only effective before startServer, which decides once whether to start the sender
        // thread.
        this.flagSendMonitoringAsync = flag;
    }
   
    /** 
     * async thread for the monitoring jobs ...
     *
     */
    public void runMonitoringSendThread() {
        // Drains the whole queue while holding its lock, so producers wait during the socket
        // writes, then waits for the next notify. Entries leave from the head and the rest shift
        // down by one: with 3 queued, entry 0 is sent, entries 1 and 2 move to 0 and 1, and the
        // count becomes 2.
        JavaCIMAdapter.Debug("TCPServer.MonitoringSendTh.running ()");
        String [] sl = null;
        while ( monitoringSendThreadIsRunning) {
            synchronized ( monitoringJobs) {
                while ( monitoringJobsMax > 0) {
                    sl = (String []) monitoringJobs[ 0];
                    for ( int i=1; i < monitoringJobsMax; i++)
                        monitoringJobs[ i-1] = monitoringJobs[ i];
                    monitoringJobsMax--;
                    addMonitoringEntryIntern( sl);
                }
                JavaCIMAdapter.Debug("TCPServer.MonitoringSendTh.sleep()");
                try {
                    // No notify is lost, because producers cannot take the lock between the
                    // emptiness check above and this wait, which releases the lock.
                    if ( monitoringSendThreadIsRunning) monitoringJobs.wait();
                } catch (InterruptedException e) {
                }
                JavaCIMAdapter.Debug("TCPServer.MonitoringSendTh.wakeup()");
            }
        }
        JavaCIMAdapter.Debug("TCPServer.MonitoringSendTh.ends ()");
    }

    
   /** 
    * runs the server: 
    * if there is a new connection in, a new thread will
    * handle the new connection.
    * Until the maximum TCP connections open is reached.
    */
   public void runServer() {
       JavaCIMAdapter.Debug("TCPServer.running ()");

       // Each pass accepts one socket, filters it by address and gives it a free slot and thread.
       while ( serverThreadIsRunning && theServerSocket != null) {
           Socket s = null;
           try {
               s = theServerSocket.accept();
           } catch ( IOException e) { // may happen if connections state in socket changes, just ignored
               JavaCIMAdapter.Debug("TCPServer.runServer(): IOException when waitin on connection: "+e.getMessage());
               // The pause keeps a socket that fails repeatedly, such as after close(), from
               // turning this loop into a busy spin.
               waitMilliSeconds( 1000);
               continue;
           }
           // Textual dotted address of the peer, compared exactly against LOCAL_HOST.
           String connectionFrom = s.getInetAddress().getHostAddress();
           JavaCIMAdapter.Debug("TCPServer.runServer(): connection from "+connectionFrom+" found.");
           
           if ( isFlagOnlyLocalHost() && ! connectionFrom.equals( LOCAL_HOST)) {
               String s1 = "TCPServer.runServer(): connection found!! from '" +connectionFrom+"'; REJECTED, only LOCALHOST allowed.";
               if ( javaCIMAdapter != null)
                   javaCIMAdapter.addMonitoringEntry( 1, 0, 0, s1, "");
               JavaCIMAdapter.Debug( s1);
               try {
                   DataOutputStream out1 = new DataOutputStream( s.getOutputStream());
                   // The reason is written before the close so the remote client sees why it was
                   // disconnected.
                   out1.write( string2byteArray( "JavaCIMAdapter: connection closed - remote access not allowed."+CR) );
                   s.close();
               } catch (IOException e) {
                   // On a write error the socket is still closed, and the next accept follows.
                   try { s.close(); } catch (IOException e1) {}
               }
               continue;
           }
           JavaCIMAdapter.Debug("TCPServer.runServer(): connection found!! from '" +connectionFrom+"'");
           
           int i;
           // The loop has an empty body: it only finds the index of the first free slot.
           for ( i = 0; i<connections.length && connections[i] != null; i++);
           // All slots are busy, so the socket is closed without any reply.
           if ( i >= connections.length) {
               try { s.close(); } catch (IOException e) {}
               continue ;
           }

           class ServerConTh extends Thread {
               TCPServer t   = null;
               int       no  = 0;
               Socket    con = null;
               public ServerConTh( TCPServer t, int no, Socket con) { this.t = t; this.no = no; this.con = con;}
               public void run() {
                   t.runConnection( no,  con);
               }
           };
           // The thread gets its slot index so that runConnection can clear its own entries in
           // both arrays.
           connections[i] = new ServerConTh( this, i, s);
           connections[i].start();
           // This 1 s pause after each accepted connection limits accepts to one per second.
           waitMilliSeconds( 1000);
       }
   }
   
   /** runs the server connection: 
    * and do wait for input, then call the methods for the command
    * <br> then give commands back with CR/LF.
    *
    * This thread will run until the socket connection is terminataed
    * or quit/bye command received.
    */
   public void  runConnection( int connectionNo, Socket s) {
       JavaCIMAdapter.Debug("TCPServer.runConnection("+connectionNo+") start");
       try {
           DataInputStream in  = new DataInputStream( s.getInputStream ());
           DataOutputStream out = new DataOutputStream( s.getOutputStream());
           // Published before the welcome text, so monitoring entries can reach this client from
           // now on; this thread and the monitoring writer share the stream.
           connectionsOut[connectionNo] = out;
           out.write( string2byteArray( cmdWelcome()));
                      
           StringBuffer sb = new StringBuffer(); 
           String  cmd = "";
           int cmdLen;
           String  cmdArg ="";
           boolean flagTerminate    = false;
           while ( serverThreadIsRunning && ! flagTerminate) {
               Thread.yield();
               sb.setLength( 0);
               int c;
               // Reads byte by byte and maps each byte straight to a char; \r is dropped anywhere
               // in the line, and \n ends it.
               while ((c=in.read()) >= 0) {
                   if      ( c == '\r') continue;
                   else if ( c == '\n') break;
                   else    sb.append( (char)c); // keep writespace, but not lf's and cr's
               }
               // If the stream ends in the middle of a line, that partial line is still handled;
               // the next read returns -1 with an empty buffer and the loop exits here.
               if ( c < 0 && sb.length() == 0) break; // connection closed by the peer
               
               // split the line into command and argument
               String line = sb.toString().trim(); 
               // The command is the text up to the first space, so "get  X.Y" gives cmd "get" and
               // cmdArg "X.Y". A tab does not split, and an empty line gets the unknown-command
               // answer.
               cmdLen = line.length();
               for ( int i=0; i < line.length(); i++)
                   if ( line.charAt(i) == ' ') { cmdLen = i; break;}
               cmd    = line.substring( 0, cmdLen); 
               cmdArg = line.substring( cmdLen).trim();
               
               if        ( cmd.equals( "?")) { 
                   out.write( string2byteArray(cmdHelp()) );
               } else if ( cmd.equals( "help")) { 
                   out.write( string2byteArray(cmdHelp()) );
               } else if ( cmd.equals( "getfile")) { 
                         if ( flagCommandGetFile) {
                             synchronized ( out) { cmdGetFile( line, out); } // no notification between its lines
                         } else {
                             out.write( string2byteArray("? getfile command  not allowed! Try ? or help for getting commands "+CR+CR));
                         }
               } else if ( cmd.equals( "call")) { 
                   // The cmd handlers get the whole line and skip its first token themselves.
                   cmdCall( line, out);
               } else if ( cmd.equals( "get")) { 
                   // The modes 0, 1 and 2 select plain values, values with length and description,
                   // and the field scheme, as the help text lists for get, gete and getd.
                   out.write( string2byteArray(cmdGet( line, 0)));
               } else if ( cmd.equals( "gete")) { 
                   out.write( string2byteArray(cmdGet( line, 1)));
               } else if ( cmd.equals( "getd")) { 
                   out.write( string2byteArray(cmdGet( line, 2)));
               } else if ( cmd.equals( "q")  || cmd.equals( "bye") || cmd.equals( "quit")) { 
                   // quit sends no reply; it leaves the loop, and the streams and socket are
                   // closed below.
                   flagTerminate = true;
               } else if ( cmd.equals( "setmode")) { 
                   out.write( string2byteArray(cmdSetMode( cmdArg)));
               } else { 
                   out.write( string2byteArray("? unknown commands ; try ? or help for getting commands "+CR+CR));
               }
           }
           // Normal end: the slot in connectionsOut is cleared so monitoring writes stop targeting
           // this client.
           in.close();
           out.close(); 
           connectionsOut[connectionNo] = null;
           s.close();
       } catch ( IOException e ) {
           JavaCIMAdapter.Debug("TCPServer.runConnection (): IOException when waitin on commands: "+e.getMessage());
           // Also reached when the peer resets the connection; the output slot is cleared before
           // the socket is closed.
           connectionsOut[connectionNo] = null;
           try { s.close(); } catch ( IOException e1) {}
       }
       JavaCIMAdapter.Debug("TCPServer.runConnection("+connectionNo+") end");
       // The thread slot is freed last, so runServer can reuse it only after this connection has
       // fully ended.
       connections[ connectionNo] = null;
    }
    
   /**
    * Builds the help text: each line starts with '#', and the text ends with one blank line. The
    * getfile line appears only while the command is enabled.
    */
   public String  cmdHelp() {
	   String ret = "";
	   ret += "#JavaPOS CIM Adapter: revision  $Revision:: 12608            $ from $LastChangedDate:: 2013-08-19 14:26:27#$"+CR;
	   ret += "#Commands are:"+CR; 
	   ret += "#   get  [<devCat>][.<openName>]   to get the inventory fields"+CR; 
	   ret += "#        Example:"+ CR;
	   ret += "#         get JavaPOS_Scanner   to get all inventory information for Scanner instances."+ CR;
	   ret += "#         get JavaPOS_Scanner.WN_EL16_COM   to get all inventory information for Scanner"+ CR;
	   ret += "#                     instance with open name WN_EL16_COM."+ CR;
	   ret += "#   gete [<devCat>][.<openName>]   to get the inventory fields with length and description info"+CR; 
	   ret += "#                                  However, only the already set fields are shown"+CR;
	   ret += "#   getd [<devCat>][.<openName>]   to get the inventory fields scheme"+CR; 
	   ret += "#   setmode <param> <value>        to set a mode for transferring via telnet session."+CR; 
	   ret += "#              Current modes are:"+CR; 
	   ret += "#              ascii crlf|lf|uue   (lf is default) crlf means to translate lf to crlf"+CR;
	   ret += "#                                  uue means files are uuencoded for transmission."+CR;
	   ret += "#              xml 1|0             enable this flag to let the CIM adapte generate XML data record"+CR;
	   ret += "#                                  this is also for notify messages"+CR;
	   ret += "#                                  (NOT YET IMPLEMENTED)"+CR; 
	   ret += "#              fieldchange <time>  if greater or equal 0 the CIM adapter "+CR;
	   ret += "#                                  will generate notification events with a delay of <time> "+CR;
	   ret += "#                                  milliseconds  after a field change to alert the socket-listener. "+CR;
	   ret += "#                                  (NOT YET IMPLEMENTED)"+CR; 
	   ret += "#   call   [<devCat>][.<openName>] <methodName> <arg1> <arg2> ..."+CR; 
	   ret += "#                                  to call the method 'CIMInventoryCALLCommandReceived' in the corresponding device service ..."+CR;
	   ret += "#                                  with the designated method name and arguments."+CR;
						                             
	   if ( this.flagCommandGetFile) {
		   ret += "#   getfile /<filename>  to get a local file with absolute path (only text files)"+CR;
	   }
	   ret += "#   quit (or bye) to disconnect the TCP connection"+CR; 
	   ret += "#   help (or ?) to show this help"+CR;


	   return ret+CR;
   }
    
    /** get the welcome text
     * @return String containing the welcome text ...
     */
   public String cmdWelcome() {
       // Text sent once at connect, made of a '#' greeting, two inventory lines and a blank line.
       String ret = 	
		 	"#Welcome to Example Vendor Java CIM Adapter" +CR+
		 	"inventory.javaposcimadapter.revision=$Revision:: 12608            $" +CR+
		 	"inventory.javaposcimadapter.date=$LastChangedDate:: 2013-08-19 14:26:27#$"+CR+CR;                           
       return ret;
    }
    
    /** call command for setting the operation mode: ascii translation lf/crlf/uue
     * @param cmdArg String containing the mode name and the new value
     * @return String containing the answer for the client
     */
    public String cmdSetMode( String cmdArg) {
        // Only the forms "ascii <value>" and an empty argument are handled; any other argument,
        // including the other modes named in the help, gets a bare blank line.
        String ret = "";
        
        // call with no args, show current ascii mode
        if ( cmdArg.length() == 0) {  
            // With an empty argument the current mode is reported and nothing changes.
            return ret+"# ascii IS "+modeAscii+CR+CR;
        }
        // call with argument "ascii" and some token ...
        if ( cmdArg.startsWith( "ascii ")) {
            // "ascii  crlf" gives " crlf" here, which is trimmed to "crlf". A bare "ascii" has no
            // trailing space after the line trim, so it falls through to the blank answer.
            String cmdArg1  = cmdArg.substring( 6).trim();
            
           // first is the legal ones, if not then return
           boolean flagIllegal = true;
           for ( int i=0; i <modeValuesAscii.length; i++)
               if ( cmdArg1.equals( modeValuesAscii[i])) { flagIllegal = false; break;}
           if ( flagIllegal)
               return ret+"# mode ascii: illegal value '"+cmdArg1+"': ignored."+CR+CR;
           
           // set the new mode for ascii translation
           modeAscii = cmdArg1;
           return ret+"# mode ascii IS NOW "+cmdArg1+CR+CR;
        }
       
        return ret+CR;
    }
    
    /** call command for getting the inventory field values
     * 
     */
    public String cmdGet( String cmdArg, int cmd) {
    	// Splits the line on spaces and tabs, skips the command word and parses the second token.
    	// "all", or no token, leaves devCat and openName empty. "Cat.Name" gives "Cat" and "Name".
    	// StringTokenizer drops empty tokens, so ".Name" gives devCat "Name".
    	StringTokenizer  st = new StringTokenizer( cmdArg.trim(), " \t");
    	String    devCat     = "";
    	String    openName   = "";

    	if ( st.hasMoreTokens()) st.nextToken(); // skip GET

    	if ( st.hasMoreTokens()) {
    		String tok = st.nextToken();
    		if ( tok.equals( "all")) {
    		} else {
    			StringTokenizer st1 = new StringTokenizer( tok.trim(), ".");
    			if ( st1.hasMoreTokens()) devCat   = st1.nextToken();
    			if ( st1.hasMoreTokens()) openName = st1.nextToken();
    		}
    	}
    	String [] sl = JavaCIMAdapter.getCIMFieldValuesAsAnswerString( devCat, openName, cmd);

    	String ret = "";
    	// Each forward target gets the same line with a 5000 ms timeout. Its non-empty lines come
    	// first in the answer, and a null result adds nothing.
    	if ( JavaCIMAdapter.forwardTCPIPPort.length > 0) {
    	    for ( int fp=0; fp < JavaCIMAdapter.forwardTCPIPPort.length; fp++) {
    	        String [] lines = JavaCIMAdapter.forwardTCPIPPort[ fp].sendGetCommand( cmdArg, 5000 /*timeout*/);
    	        if ( lines != null) {
    	            for ( int i=0; i < lines.length; i++) {
    	                String s = lines[i];
    	                if ( s.length() > 0) ret += s + CR;
    	            }
    	        }
    	        
    	    }
    	}
		// Local values follow the forwarded lines, each ended with CR.
		for ( int i=0; i<sl.length; i++)	
			ret += sl[ i]+CR;

		return ret;
    }
    
    /** call command for getting a file (or directory) from the local host
     * via TCP/IP connection.
     *  Mode: either ASCII or UUENCODE
     */
   public void cmdGetFile( String cmdArg, OutputStream out) {
        // Writes a "# filename" header and then the file in the current ascii mode, or a listing
        // if the name is a directory. A final CR blank line ends the answer. On an I/O error an
        // error line and a blank line are sent, possibly after partial output.
        StringTokenizer st1 = new StringTokenizer( cmdArg.trim(), " \t");

        // get second argument and tokens ...
        String fileName = "";
        if ( st1.hasMoreTokens()) st1.nextToken(); // skip GETFILE
        // Only the second token is used, so a path is cut at its first space or tab.
        if ( st1.hasMoreTokens()) fileName = st1.nextToken();
        
        int flagAscii = 0; // 0: no translation, 1: lf to crlf, 2: uuencoding
        if      ( modeAscii.equals( "crlf")) flagAscii = 1;
        else if ( modeAscii.equals( "uue" )) flagAscii = 2;
        
        InputStream in = null;
        try {
            out.write( string2byteArray("# filename \""+fileName+"\""+CR));
            
            File fc = new File( fileName);
            // Directories are listed through cmdGetFileDir instead of being read.
            if ( fc.isDirectory()) {
                cmdGetFileDir( fileName, out);   
                out.write( string2byteArray(CR));
                return;
            }
            
            in = new BufferedInputStream(new FileInputStream( fileName));
            boolean flagLine = true;
            int c = 0;
            
            // uuencode the file
            if ( flagAscii == 2) {
                // Each encoded line covers up to 45 input bytes and is written as '#', a length
                // char 32+n, then 4 chars per 3 bytes. A full line has length char 77 and 60 data
                // chars; 4 leftover bytes give blen 6 and 8 data chars.
                int bpsize = 0;
                
                // write begin message
                out.write( string2byteArray(CR+"#begin 644 "+fileName+CR));
                // 45 input bytes per encoded line
                byte [] buf = new byte[ 45 ]; 
                // When the file size is a multiple of 45, the last pass reads 0 bytes and writes
                // the line "# ", which is the zero-length line that closes uuencoded data.
                while (c >= 0) {
                    bpsize = 0;
                    // c is reset so the loop ends after a short read; after a full buffer the
                    // inner loop stops on i without reading, c keeps the last byte, and the outer
                    // loop goes on.
                    c = -1;
                    for ( int i=0; i < buf.length && (c=in.read()) >= 0; i++, bpsize++)
                        buf[ i] = (byte)(c & 0xff);
                    if ( bpsize >= buf.length) {} // full size is write
                    else {
                        // The next two bytes are zeroed so the last 3-byte group does not encode
                        // stale bytes from the previous line.
                        if ( bpsize     < buf.length) buf[ bpsize]     = (byte)0;
                        if ( bpsize + 1 < buf.length) buf[ bpsize + 1] = (byte)0;
                    }
                    
                    // Like "#|" and "#begin", this '#' prefix makes every line of getfile output
                    // start with '#'.
                    out.write( '#');
                    out.write( 32 + (bpsize & 0x3f)); // first put number of bytes
                    
                    int blen = (bpsize+2) / 3 * 3;
                    for ( int i=0; i < blen; i+=3) {
                        byte c1 = buf[ i], c2 = buf[ i+1], c3 = buf[ i+2];
                        // c1 to c3 are signed bytes, but each 6-bit value is masked with 0x3f
                        // before writing. For example, "Man" (77, 97, 110) gives 19, 22, 5, 46,
                        // which are written as "36%N".
                        int  c1_u0 = ( c1 >> 2);
                        int  c1_u1 = (((c1 << 4) & 0x30) | ((c2 >> 4) & 0x0f));
                        int  c1_u2 = (((c2 << 2) & 0x3c) | ((c3 >> 6) & 0x03));
                        int  c1_u3 = ( c3       & 0x3f);
                        
                        // Values 0 to 63 map to chars 32 to 95.
                        out.write( (byte)((c1_u0 & 0x3f) + 32));
                        out.write( (byte)((c1_u1 & 0x3f) + 32));
                        out.write( (byte)((c1_u2 & 0x3f) + 32));
                        out.write( (byte)((c1_u3 & 0x3f) + 32));
                    }
                    out.write( '\r');
                    out.write( '\n');
                }
                // write end of file message
                out.write( string2byteArray("#end 644 "+fileName+CR));
            } else {
                // Plain mode prefixes each line with "#|". In crlf mode a \r is written before
                // each \n, and \r bytes in the file are passed through unchanged.
                c = 0;
                flagLine = true;
                while ( c >= 0) {
                    c = in.read();
                    if ( c < 0) break;
                    if ( flagLine) out.write( string2byteArray("#|"));
                    flagLine = false;
                    if ( c == '\n') {
                        flagLine = true;
                        if ( flagAscii == 1) out.write( '\r');
                        out.write( '\n');
                    } else {
                        out.write( (byte)( c & 0xff));
                    } 
                }
                // A last line without \n still gets a line end, so "a\nb" in lf mode gives
                // "#|a\n#|b\n".
                if ( !flagLine) out.write( string2byteArray( flagAscii == 1 ? CR : "\n"));
            }
            in.close();
            // The trailing blank line marks the end of the answer.
            out.write( string2byteArray(CR));
        } catch ( IOException e) {
            // The input is closed before the error line is sent.
            try { if ( in != null) in.close(); } catch ( IOException e1) {}
            try {
                out.write( string2byteArray("# error reading file: "+e.getMessage()+CR+CR));
            } catch ( IOException e1) {}
        }
   }
   
   public void cmdGetFileDir( String fileName, OutputStream  out) {
       // list() returns null when the name cannot be listed, and that case is reported as an error
       // line below.
       File df = new File( fileName);
       String [] filNameList = df.list();
       try {
           if ( filNameList == null) throw new IOException( "cannot list directory "+fileName);
           // Each entry becomes one "#|" line: the name, then "<DIR>" or the size in bytes, the
           // flags H, R and W (blank when false), and the last-modified date, all formatted
           // through JavaCIMAdapter.formatString.
           for ( int i=0; i < filNameList.length; i++) {
               String fn = filNameList[ i];  
               String fnShow = JavaCIMAdapter.formatString( fn, 40, false);
               
               File f1 = new File( fileName + File.separator + fn);
               // Entries that disappeared between list() and this check are skipped.
               if ( ! f1.exists()) continue;
               
               String fInfo = "";
               if ( f1.isDirectory()) 
                   fInfo =                          JavaCIMAdapter.formatString( "<DIR>",          20, false);
               else                                
                   fInfo =                           JavaCIMAdapter.formatString( ""+f1.length()+" Bytes", 20, true);
               fInfo += " " + ( f1.isHidden() ? "H" : " ");
               fInfo += "" + ( f1.canRead()  ? "R" : " ");
               fInfo += "" + ( f1.canWrite() ? "W" : " ");
               fInfo += " " + JavaCIMAdapter.formatString(  (new Date( f1.lastModified())).toString(), 20, true);
               fInfo = "#|" + fnShow +" " +  fInfo;
               
               out.write( string2byteArray(fInfo+CR));
           }
       } catch ( IOException e1) {
           try {
               out.write( string2byteArray("# error reading file: "+e1.getMessage()+CR));
           } catch ( IOException e2) {}
       }
   }
   
    
   /** call command for invoking CIMInventoryCALLCommandReceived
    * of all back calls of the matching adapter instances
    */
   public void cmdCall( String cmdArg, OutputStream out) {
       // Tokens are the command word, the target, the method name and up to 50 arguments; further
       // tokens are ignored. argList stays null with length 0 when there are no arguments.
       StringTokenizer st1 = new StringTokenizer( cmdArg.trim(), " \t");

       String    cmdName          = "";
       String    recDevCat        = "";
       String    openName      = "";
       String    methodName    = "";
       String []  argList = null;
       int        argListLen      =  0;
       
       if ( st1.hasMoreTokens()) cmdName   = st1.nextToken();
       if ( st1.hasMoreTokens()) recDevCat = st1.nextToken();
       if ( st1.hasMoreTokens()) methodName = st1.nextToken();
       if ( st1.hasMoreTokens()) {
           argList = new String[ 50];
           argListLen = 0;
           while ( st1.hasMoreTokens() && argListLen < argList.length) {
               argList[ argListLen++] = st1.nextToken();
           }
       }
       // extract devicecategory and openname
       int y;
       // The target splits at its first dot; "*" on either side means no filter. So "call *.Name
       // reset 1" matches every instance named "Name", and the back call receives the emptied
       // category.
       if ( (y=recDevCat.indexOf('.')) < 0) {
       }   else {
           openName  = recDevCat.substring( y + 1);
           recDevCat = recDevCat.substring( 0, y);
       }
       
       if ( recDevCat.equals("*")) recDevCat = "";
       if ( openName.equals("*")) openName = "";
       
       boolean flagAnswered = false;
       // The size is read once, and instances are fetched by index from the shared factory list.
       int size = JavaCIMAdapter.instanceFactory.size();
       for ( int i=0; i < size; i++) {
           JavaCIMAdapter ja = (JavaCIMAdapter) JavaCIMAdapter.instanceFactory.elementAt( i);
           if ( recDevCat.length() > 0) {
               if ( ! ja.getGroupName().equals( recDevCat)) continue;
           }
           if ( openName.length() > 0) {
               if ( ! ja.getInstanceName().equals( openName)) continue;
           }
           
           // Every back call of every matching instance is invoked. flagAnswered is set as soon as
           // one exists, even if the call then throws.
           for ( int j=0; j < ja.vCIMInventoryBackCall.size(); j++) {
               flagAnswered = true;
               try {
                   CIMInventoryBackCall11 cimInventoryBackCall = 
                       (CIMInventoryBackCall11)ja.vCIMInventoryBackCall.elementAt(j);
                   String s = cimInventoryBackCall.CIMInventoryCALLCommandReceived( recDevCat, openName, methodName, argList, argListLen);
                   // Lines after the first get a "call.return=" prefix, so "ok\nx" becomes
                   // "ok\ncall.return=x". The block ends with a blank line.
                   s = Utils.stringReplace( s.trim(), "\n", "\ncall.return=");
                   try {
                       out.write( string2byteArray(s+CR+CR));
                   } catch ( IOException e) {          
                   }
               } catch ( Exception ex ) {
                   try {
                       // One error line names the exception class, the instance and the command
                       // word; details follow only for a jpos.JposException.
                       out.write( string2byteArray( "ERROR Exception:"+ex.getClass().getName()+" "+ja.getGroupName()+"."+ja.getInstanceName()+" "+cmdName+":"+ex.toString()+CR));
                       // Matching on the exact class name avoids a compile-time reference to the
                       // jpos classes; subclasses do not match.
                       if ( ex.getClass().getName().equals( "jpos.JposException")) {
                           // read the error details via reflection
                           int    errorCode;
                           int    errorCodeExtended;
                           String errorText;
                           Object o = ex;
                           Class  c = o.getClass();
                           try {
                               // A reflection failure prints a stack trace, and the remaining
                               // detail lines are not written.
                               errorCode         = ((Integer)c.getDeclaredMethod( "getErrorCode", new Class[0]).invoke( o)).intValue();
                               errorCodeExtended = ((Integer)c.getDeclaredMethod( "getErrorCodeExtended", new Class[0]).invoke( o)).intValue();
                               errorText         = (String) c.getSuperclass().getSuperclass().getDeclaredMethod( "getMessage",new Class[0]).invoke( o);
                               out.write( string2byteArray("JposException"+CR));
                               out.write( string2byteArray("errorCode="        +errorCode        +CR));
                               out.write( string2byteArray("errorCodeExtended="+errorCodeExtended+CR));
                               out.write( string2byteArray("errorText="        +errorText        +CR));
                           }
                           catch (SecurityException e) {
                               e.printStackTrace();
                           }
                           catch (NoSuchMethodException e) {
                               e.printStackTrace();
                           }
                           catch (InvocationTargetException e) {
                               e.printStackTrace();
                           }
                           catch (IllegalArgumentException e) {
                               e.printStackTrace();
                           }
                           catch (IllegalAccessException e) {
                               e.printStackTrace();
                           }

                       }
                   } catch ( IOException e) {
                       
                   }
                   try {
                       // The blank line ends the error answer for this back call.
                       out.write( string2byteArray(CR)); // write empty line ...
                   } catch ( IOException e) {
                       
                   }
               }
           }
       }
       // When no instance or back call matched, a single blank line is still sent so the client
       // sees the end of the answer.
       if ( ! flagAnswered) {
           try {
               out.write( string2byteArray(CR)); // no listener: empty answer
           } catch ( IOException e) {
           }
       }
    } 
  
    /** 
     * wait the thread ... until next operation 
     * @param ms the millisecounds to be waited ...
     */
    public static void  waitMilliSeconds(int ms) {
        // An interrupt only ends the sleep early and is otherwise ignored.
        try {
            Thread.sleep( ms);
        } catch (InterruptedException e) {
        }
    }

    /** 
     * converts string to ASCII for output direct to socket ...
     * @param s the string to be converted to ASCII ...
     * @return  byte [] as array for later writing to Socket ...
     */
    public static byte[] string2byteArray(String s) {
        byte[] ret = null;
        try {
            // ISO-8859-1 maps each char up to 0xFF to one byte, and String.getBytes replaces any
            // other char with '?'.
            ret = s.getBytes( "ISO8859_1");
        } catch (UnsupportedEncodingException e1) {
            // If the charset name is rejected, an empty array is returned, so callers write
            // nothing.
            ret = new byte[0];
        }
        return ret;
    }
    
}
