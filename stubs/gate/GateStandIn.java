/*
 * Stand-in for the IM gate, which can't be had here. It serves the client's HTTP POSTs on
 * <port>/gate/register and /gate/im and its 0xFE/writeUTF socket frames, hands out installation
 * and session ids, logs any account with a password in (contact lists from a data file, each
 * list followed by one St line per contact that shows it online), relays Msg lines between the
 * sessions logged in to it, and sends every line typed on its standard input to the clients on
 * their next reply or frame.
 */
package gate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GateStandIn {
  /** One client session: its logged in accounts and the lines waiting for it. */
  static final class Session {
    final String id;
    final Map<String, String> accounts = new HashMap<>();
    final List<String> pending = new ArrayList<>();
    DataOutputStream socket;

    Session(String id) {
      this.id = id;
    }
  }

  private final int[] httpPorts;
  private final int socketPort;
  private final String contactsFile;
  private final Map<String, Session> sessions = new HashMap<>();
  private final List<String> received = new ArrayList<>();
  private final List<HttpServer> servers = new ArrayList<>();
  private ServerSocket serverSocket;
  private int nextId = 1;

  public GateStandIn(int httpPort, int httpPort2, int socketPort, String contactsFile) {
    this.httpPorts = new int[] {httpPort, httpPort2};
    this.socketPort = socketPort;
    this.contactsFile = contactsFile;
  }

  public static void main(String[] args) throws Exception {
    GateStandIn gate = new GateStandIn(8089, 8090, 8091, args.length > 0 ? args[0] : "stubs/contacts.txt");
    gate.start();
    System.out.println("gate stand-in: http 127.0.0.1:8089 and :8090, socket :8091; type gate lines to send them");
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().length() > 0) {
        gate.push(line.trim());
      }
    }
  }

  public void start() throws Exception {
    for (int port : httpPorts) {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      server.createContext("/gate", new HttpHandler() {
        public void handle(HttpExchange exchange) {
          serveHttp(exchange);
        }
      });
      server.start();
      servers.add(server);
    }
    serverSocket = new ServerSocket(socketPort, 50, java.net.InetAddress.getByName("127.0.0.1"));
    Thread acceptor = new Thread(() -> {
      try {
        while (true) {
          Socket s = serverSocket.accept();
          new Thread(() -> serveSocket(s)).start();
        }
      } catch (Exception e) {
        // closed
      }
    });
    acceptor.setDaemon(true);
    acceptor.start();
  }

  /** The lines the clients have sent, in order. */
  public synchronized List<String> received() {
    return new ArrayList<>(received);
  }

  /** Sends a gate line to every session: at once over a socket, else with the next reply. */
  public synchronized void push(String line) {
    if (sessions.isEmpty()) {
      sessions.put("", new Session(""));
    }
    for (Session session : sessions.values()) {
      deliver(session, line);
    }
  }

  private void deliver(Session session, String line) {
    if (session.socket != null) {
      try {
        writeFrame(session.socket, line);
        return;
      } catch (Exception e) {
        session.socket = null;
      }
    }
    session.pending.add(line);
  }

  private void serveHttp(HttpExchange exchange) {
    try {
      String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
      String query = exchange.getRequestURI().getQuery();
      String sid = "";
      if (query != null) {
        for (String part : query.split("&")) {
          if (part.startsWith("id=")) {
            sid = part.substring(3);
          }
        }
      }
      StringBuilder reply = new StringBuilder();
      synchronized (this) {
        Session session = sessions.get(sid);
        List<String> out = new ArrayList<>();
        for (String line : body.split("[\n|]")) {
          session = handle(line.trim(), session, out);
        }
        Session waiting = session != null ? session : sessions.remove("");
        if (waiting != null) {
          out.addAll(waiting.pending);
          waiting.pending.clear();
        }
        for (String line : out) {
          reply.append(line).append('\n');
        }
      }
      byte[] bytes = reply.toString().getBytes("UTF-8");
      exchange.sendResponseHeaders(200, bytes.length);
      OutputStream os = exchange.getResponseBody();
      os.write(bytes);
      os.close();
    } catch (Exception e) {
      exchange.close();
    }
  }

  private void serveSocket(Socket socket) {
    Session session = null;
    try {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      DataOutputStream out = new DataOutputStream(socket.getOutputStream());
      while (true) {
        int b = in.read();
        if (b == -1) {
          break;
        }
        if (b != 0xFE) {
          continue;
        }
        String text = in.readUTF();
        synchronized (this) {
          List<String> replies = new ArrayList<>();
          for (String line : text.split("[\n|]")) {
            session = handle(line.trim(), session, replies);
          }
          if (session == null) {
            session = sessions.remove("");
          }
          if (session != null) {
            session.socket = out;
            replies.addAll(session.pending);
            session.pending.clear();
          }
          for (String line : replies) {
            writeFrame(out, line);
          }
        }
      }
    } catch (Exception e) {
      // the client went away
    } finally {
      try {
        socket.close();
      } catch (Exception e) {
      }
    }
  }

  private static void writeFrame(DataOutputStream out, String line) throws Exception {
    out.write(0xFE);
    out.writeUTF(line + "\n");
    out.flush();
  }

  /** Answers one client line into out; returns the session the connection is in after it. */
  private Session handle(String line, Session session, List<String> out) throws Exception {
    if (line.length() == 0) {
      return session;
    }
    received.add(line);
    String name = line.indexOf(' ') < 0 ? line : line.substring(0, line.indexOf(' '));
    Map<String, String> p = parse(line);
    if (name.equals("Id") && !p.containsKey("inst") || name.equals("AskGateOpt")) {
      out.add("Id inst(" + (nextId++) + ")");
    } else if (name.equals("Session") || name.equals("Id")) {
      session = new Session("s" + (nextId++));
      sessions.put(session.id, session);
      out.add("Id sid(" + session.id + ")");
      for (String tr : new String[] {"I", "A", "J", "M", "Y", "G", "F", "T"}) {
        out.add("Transp tr(" + tr + ")");
      }
      out.add("Transp end(true)");
    } else if (name.equals("Login") && session != null) {
      String tr = p.get("tr");
      String login = p.get("login");
      if (login == null || login.length() == 0 || p.get("pwd") == null || p.get("pwd").length() == 0) {
        out.add("Fail code(2) tr(" + tr + ")");
        return session;
      }
      session.accounts.put(tr, login);
      out.add("Auth tr(" + tr + ") st(1)");
      List<String> contacts = new ArrayList<>();
      List<String> statuses = new ArrayList<>();
      BufferedReader r = new BufferedReader(new FileReader(contactsFile));
      for (String c; (c = r.readLine()) != null; ) {
        String[] f = c.trim().split("\\s+");
        if (f.length == 5 && f[0].equals(tr) && (f[1].equals("*") || f[1].equals(login))) {
          contacts.add("Cle tr(" + tr + ") uid(" + escape(f[2]) + ") nick(" + escape(f[3]) + ") grpid(" + escape(f[4]) + ") st(1)");
          statuses.add("St tr(" + tr + ") uid(" + escape(f[2]) + ") st(1)");
        }
      }
      r.close();
      for (int i = 0; i < contacts.size(); i++) {
        out.add(contacts.get(i) + (i == contacts.size() - 1 ? " end(true)" : ""));
      }
      if (contacts.isEmpty()) {
        out.add("Cle tr(" + tr + ") end(true)");
      }
      out.addAll(statuses);
    } else if (name.equals("Msg") && session != null) {
      String tr = p.get("tr");
      int msgId = nextId++;
      for (Session target : sessions.values()) {
        if (p.get("uid") != null && p.get("uid").equals(target.accounts.get(tr))) {
          deliver(target, "Msg tr(" + tr + ") uid(" + escape(String.valueOf(session.accounts.get(tr)))
              + ") msg(" + escape(p.get("msg")) + ") msgId(" + msgId + ")");
        }
      }
      out.add("MsgAck msgId(" + msgId + ")");
    } else if (name.equals("AvatarGet")) {
      out.add("AvatarReady tr(" + p.get("tr") + ") uid(" + escape(p.get("uid")) + ") ext(" + escape(String.valueOf(p.get("ext"))) + ") size(0)");
    } else if (name.equals("Nop") && line.contains("back(true)")) {
      out.add("Nop");
    }
    return session;
  }

  /** The key(value) parameters of a line, unescaped. */
  static Map<String, String> parse(String line) {
    Map<String, String> params = new LinkedHashMap<>();
    int i = line.indexOf(' ');
    while (i >= 0 && i < line.length()) {
      int open = line.indexOf('(', i);
      if (open < 0) {
        break;
      }
      String key = line.substring(i, open).trim();
      StringBuilder value = new StringBuilder();
      int j = open + 1;
      for (; j < line.length() && line.charAt(j) != ')'; j++) {
        char ch = line.charAt(j);
        if (ch == '\\' && j + 1 < line.length()) {
          char e = line.charAt(++j);
          value.append(e == 'l' ? '|' : e == 'n' ? '\n' : e == 'r' ? '\r' : e);
        } else {
          value.append(ch);
        }
      }
      params.put(key, value.toString());
      i = j + 1;
    }
    return params;
  }

  static String escape(String value) {
    return value.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").replace("|", "\\l").replace("\n", "\\n").replace("\r", "\\r");
  }

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0; ) {
      bytes.write(buffer, 0, n);
    }
    return bytes.toByteArray();
  }

  public void stop() throws Exception {
    for (HttpServer server : servers) {
      server.stop(0);
    }
    serverSocket.close();
  }
}
