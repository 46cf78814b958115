/*
 * A standalone main that opens a socket to port 5026 on localhost, sends a Connect line naming
 * Sky2 plus one more line, then exits.
 */
package me.meltalia.beasttokens.bungee.listener;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

public class SocketTest {

	static Socket s = null;
	
	public static void main(String[] args) {
		try {
			s = new Socket("localhost",5026);
			PrintWriter pr = new PrintWriter(s.getOutputStream(), true);
			pr.println("Connect;Sky2");
			pr.println("Add;Banana;20");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
