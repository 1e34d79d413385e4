/*
 * Stand-in for the licence server, which is not part of this project.
 * Start: java stubs/LicenseServer.java [port]   (port 2001 when none is given)
 * For each connection it reads the request lines up to END and answers FAIL:
 * a licence server stand-in always refuses.
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class LicenseServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 2001;
		ServerSocket server = new ServerSocket(port);
		while (true) {
			Socket socket = server.accept();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						socket.getInputStream()));
				String line;
				while ((line = in.readLine()) != null && !"END".equals(line)) {
				}
				new PrintWriter(socket.getOutputStream(), true).println("FAIL");
			} finally {
				socket.close();
			}
		}
	}
}
