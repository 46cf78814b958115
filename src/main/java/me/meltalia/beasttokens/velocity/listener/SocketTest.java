/*
 * Standalone manual client: main connects to port 5026 on localhost, writes a Connect line naming
 * a server and then one more command line, and prints any connection error.
 */
package me.meltalia.beasttokens.velocity.listener;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

public class SocketTest {
    // initialize socket
    static Socket s = null;

    public static void main(String args[]) {

        try {
            // establish a connection by providing host and port
            // number
            s = new Socket("localhost", 5026);
            // sends output to the socket
            PrintWriter pr = new PrintWriter(s.getOutputStream(), true);
            pr.println("Connect;Sky2");
            pr.println("Add;Banana;20");

        } catch (IOException i) {
            i.printStackTrace();
        }
    }
}
