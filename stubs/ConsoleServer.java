// Stand-in for the console server, a host that isn't here. Not part of the program.
// Plain UTF-8 text lines over TCP: the client sends the user and the password, one line each;
// the server answers OK, or why it refuses and closes. Then it answers each command line with a
// line that repeats it. Start: java stubs/ConsoleServer.java PORT USER PASSWORD

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class ConsoleServer {

    public static void main(final String[] args) throws Exception {
        final var server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + server.getLocalSocketAddress());
        while (true) {
            final var client = server.accept();
            new Thread(() -> serve(client, args[1], args[2])).start();
        }
    }

    private static void serve(final Socket client, final String user, final String password) {
        try (client) {
            final var in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            final var out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            if (!user.equals(in.readLine()) || !password.equals(in.readLine())) {
                out.println("wrong user or password");
                return;
            }
            out.println("OK");
            String line;
            while ((line = in.readLine()) != null) {
                out.println("received: " + line);
            }
        } catch (final Exception ex) {
            System.err.println(ex);
        }
    }
}
