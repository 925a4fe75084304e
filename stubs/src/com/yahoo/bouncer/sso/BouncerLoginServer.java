/*
 * Stand-in for the Bouncer login server: it listens on 127.0.0.1 only and takes the form that
 * HttpClientBouncerAuth posts (user_id, pass_word, action, url). When the name and password match a
 * line of the users file ("name password role,role"), it answers with "Set-Cookie: YBY=...; path=/",
 * a cookie signed as CookieValidator checks it; else it answers with no cookie.
 * Run: java -cp target/classes com.yahoo.bouncer.sso.BouncerLoginServer <port> <users file>
 */
package com.yahoo.bouncer.sso;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

public class BouncerLoginServer implements Runnable, Closeable {

    private final Map<String, String[]> users = new HashMap<String, String[]>();
    private final CookieValidator signer = new CookieValidator();
    private final ServerSocket socket;

    public BouncerLoginServer(int port, String usersFile) throws IOException, GeneralSecurityException {
        for (String line : Files.readAllLines(Paths.get(usersFile), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length > 1 && !fields[0].startsWith("#")) {
                users.put(fields[0], fields);
            }
        }
        signer.initialize();
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    System.err.println("request failed: " + e);
                }
            }
        }
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        int length = 0;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        char[] body = new char[length];
        for (int n = 0, r = 0; n < length && r >= 0; n += r) {
            r = in.read(body, n, length - n);
        }
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(body).trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String[] user = users.get(form.get("user_id"));
        String cookie = "";
        if (user != null && user[1].equals(form.get("pass_word"))) {
            String content = "u=" + user[0] + "&r=" + (user.length > 2 ? user[2].replace(',', '|') : "");
            cookie = "Set-Cookie: YBY=" + content + "&s=" + signer.sign(content) + "; path=/\r\n";
        }
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\n" + cookie + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    public void close() throws IOException {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        BouncerLoginServer server = new BouncerLoginServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Bouncer login stand-in at http://" + server.socket.getInetAddress().getHostAddress() + ":" + server.getPort() + "/login/");
        server.run();
    }
}
