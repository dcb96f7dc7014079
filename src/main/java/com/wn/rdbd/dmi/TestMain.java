package com.wn.rdbd.dmi;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Date;

/**
 * TestClient to connect to a {@link TCPServer}
 * <p>
 * <b>Version:</b> $Revision: 6590 $
 * 
 * <table border="1">
 * 
 *          <tr>
 *          <th>Classname</th>
 *          <th>Visibility</th>
 *          <th>Version</th>
 *          </tr>
 * 
 *          <tr>
 *          <td>com.wn.rdbd.dmi.TestMain</td>
 *          <td>local access</td>
 *          <td>$Revision: 6590 $</td>
 *          </tr>
 * 
 *          </table>
 *          <p>
 * <p>
 * 
 *         <h1>Abstract/Description</h1>
 *         This class connects to the server running within the JavaCIMAdapter.
 *         Sends data per keyboard to the JavaCIMAdapter and receives answers
 *         from the AceoneJPOSDriver.
 * 
 * ..."simple" test-client: open a socket to any host:port <br>
 * - send out everything typed made on local keyboard<br>
 * - show anything in the buffer...
 * <p>
 * 
 */

public class TestMain {
	static final String CR = "\r\n";
	Socket clientSocket;
	DataOutputStream outToServer = null;
	BufferedReader inFromServer = null;

	static void LOG(String msg) {
		System.out.println("JavaCIM-Testmain-" + new Date().toString() + ":"
				+ msg);
	}

	public static void main(String argv[]) {
		int portNo = 1121;

		// Both host and port must be given; the port default is only used when the second argument
		// is not a number.
		if (argv.length < 2) {
			LOG("Call <prg> <hostname> <portNo>");
			LOG("        to connect to a JavaCIM Adapter instance");
			System.exit(1);
		}

		String hostname = argv[0];

		if (argv.length > 1) {
			try {
				portNo = Integer.parseInt(argv[1]);
			} catch (NumberFormatException nfe) {
			}
		}

		// call into instanciated class
		System.exit(new TestMain().doIt(hostname, portNo));
	}

	StringBuffer theAnswer = new StringBuffer(10000);

	int doIt(String hostname, int portNo) {
		String userInput;
		try {
			BufferedReader inFromUser = new BufferedReader(
					new InputStreamReader(System.in));

			LOG("connection to server " + hostname + " port# " + portNo);
			clientSocket = new Socket(hostname, portNo);

			outToServer = new DataOutputStream(clientSocket.getOutputStream());
			inFromServer = new BufferedReader(new InputStreamReader(
					clientSocket.getInputStream()));

			// start a background thread
			class BG extends Thread {
				TestMain t;

				public BG(TestMain t) {
					this.t = t;
				}

				public void run() {
					t.run_AsBackround();
				}
			}
			;
			BG bg = new BG(this);
			bg.start();

			int answerCount = 0;
			while (true) {
				userInput = inFromUser.readLine();
				if (userInput == null) // end of the input
					break;
				// The answer lock is taken before sending, so the reader can only append and
				// notify after this thread is waiting.
				synchronized (theAnswer) {
					outToServer.writeBytes(userInput + '\n');
					try {
						if (!serverClosed) theAnswer.wait();
					} catch (InterruptedException ex) {
						// ignored
					}

					System.out.println("ANSWER #" + (answerCount++) + " IS\n"
							+ theAnswer);
				}

				// The "end" command is still sent, and its answer awaited, before the loop stops.
				if (userInput.startsWith("end") || serverClosed)
					break;
			}
			clientSocket.close();

		} catch (IOException e) {
			LOG("Error:" + e.getMessage());
			e.printStackTrace(System.out);
			return 1;
		}
		return 0;
	}

	/** true once the server has closed the connection or it could not be read */
	volatile boolean serverClosed = false;

	/**
	 * Collects lines until an empty line, then wakes the input loop; each answer starts from an
	 * empty buffer. At the end of the stream or on a read error it wakes the input loop and stops.
	 */
	void run_AsBackround() {
		// read server message from inputStream to stdout
		String inp = null;
		while (true) {
			try {
				inp = inFromServer.readLine();
				synchronized (theAnswer) {
					theAnswer.setLength(0);
					while (inp != null && inp.length() != 0) {
						theAnswer.append(inp);
						theAnswer.append(CR);
						inp = inFromServer.readLine();
					}

					serverClosed = (inp == null);
					theAnswer.notify(); // wake up waiting userinput
				}
				if (serverClosed)
					break;
			} catch (IOException e) {
				System.out.println("Error reading from socket:"
						+ e.getMessage());
				e.printStackTrace();
				synchronized (theAnswer) {
					serverClosed = true;
					theAnswer.notify(); // wake up waiting userinput
				}
				break;
			}
			System.out.println("FROM SERVER: " + theAnswer.toString());
			;
		}
	}

}
