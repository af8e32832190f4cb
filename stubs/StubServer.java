/*
 * Keeps accounts and settings in memory and answers two loopback services: JSON over HTTP at
 * /index.php, and a raw-socket chat relay. The constructor loads accounts.txt, storing the MD5 hex
 * of each password, plus settings.txt; start must run before httpPort, chatPort or stop. Each HTTP
 * request merges its query and POST form fields and is answered under a lock on the server; any
 * parse or runtime failure becomes one generic error object. Apart from setting, reg and login,
 * every call must carry the id, tel, stored password string and the token from that account's
 * latest login. Chat connections read one JSON object at a time and get relayed messages only
 * after a LOGIN that matches those same four values. hongbao/post deducts single×nu in cents from
 * the balance and pushes the packet to every logged-in chat connection. For example, single 1.5
 * with nu 4 costs 150×4 = 600.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.mibetor.hongbao.client.TextMessage;
import net.mibetor.hongbao.common.Encode;
import net.mibetor.hongbao.common.TranObject;
import net.mibetor.hongbao.common.TranObjectType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's servers, which can't be had here: the API at api.example
 * (index.php?r=1_1/account/reg|login|getinfo|chginfo|chongzhi|tixian and 1_1/hongbao/post), the
 * setting at app.example (index.php?r=client/setting/get&id=N) and the chat server at
 * chat.example:9875. State is kept in memory, starting from accounts.txt and settings.txt in the
 * folder it is given. Run from the project root: java stubs.StubServer [httpPort [chatPort]]
 * (80 and 9875 by default), with the names pointed at this machine by the hosts file beside it.
 */
public class StubServer {
    static class Account {
        int id;
        String tel, pwd, nick, token;
        int reamin, gmask;
    }

    private final Map<String, Account> byTel = new HashMap<>();
    private final Map<Integer, Account> byId = new HashMap<>();
    private final Properties settings = new Properties();
    /** What the server keeps a record of: top-up and withdrawal requests, chat logins and logouts. */
    public final List<String> records = new CopyOnWriteArrayList<>();
    private final List<ChatConn> chats = new CopyOnWriteArrayList<>();
    private int nextSerId = 1;
    private HttpServer http;
    private ServerSocket chat;

    public StubServer(String dir) throws IOException {
        for (String line : Files.readAllLines(Paths.get(dir, "accounts.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 5 && !f[0].startsWith("#")) {
                Account a = addAccount(f[0], Encode.getEncode("MD5", f[1]), f[2]);
                a.reamin = Integer.parseInt(f[3]);
                a.gmask = Integer.parseInt(f[4]);
            }
        }
        try (Reader in = new InputStreamReader(new FileInputStream(Paths.get(dir, "settings.txt").toFile()), StandardCharsets.UTF_8)) {
            settings.load(in);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer("stubs");
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 80, args.length > 1 ? Integer.parseInt(args[1]) : 9875);
        log("listening: http " + server.httpPort() + ", chat " + server.chatPort());
    }

    public void start(int httpPort, int chatPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/index.php", this::handle);
        http.start();
        chat = new ServerSocket();
        chat.bind(new InetSocketAddress("127.0.0.1", chatPort));
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    new ChatConn(chat.accept()).start();
                }
            } catch (IOException closed) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int chatPort() {
        return chat.getLocalPort();
    }

    public void stop() throws IOException {
        http.stop(0);
        chat.close();
        for (ChatConn c : chats) {
            c.socket.shutdownOutput();
        }
    }

    private static void log(String line) {
        System.out.println("[server] " + line);
    }

    private void record(String line) {
        records.add(line);
        log(line);
    }

    private Account addAccount(String tel, String pwd, String nick) {
        Account a = new Account();
        a.id = 1000 + byId.size() + 1;
        a.tel = tel;
        a.pwd = pwd;
        a.nick = nick;
        a.gmask = 1;
        byTel.put(tel, a);
        byId.put(a.id, a);
        return a;
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        if ("POST".equals(ex.getRequestMethod())) {
            q.putAll(parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String answer;
        synchronized (this) {
            try {
                answer = answer(q).toString();
            } catch (JSONException | RuntimeException e) {
                answer = "{\"err\":1,\"msg\":\"参数错误\"}";
            }
        }
        log(q.get("r") + " -> " + answer);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> q = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static JSONObject err(String msg) throws JSONException {
        return new JSONObject().put("err", 1).put("msg", msg);
    }

    private static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("err", 0).put("result", result);
    }

    private JSONObject answer(Map<String, String> q) throws JSONException {
        String r = q.getOrDefault("r", "");
        String tel = q.getOrDefault("tel", "");
        String pwd = q.getOrDefault("pwd", "");
        if (r.equals("client/setting/get")) {
            return new JSONObject().put("switch", settings.getProperty("switch." + q.get("id"), "0"));
        }
        if (r.equals("1_1/account/reg")) {
            String nick = q.getOrDefault("nick", "");
            if (tel.isEmpty() || nick.isEmpty() || pwd.isEmpty()) {
                return err("手机号、昵称和密码不能为空");
            }
            if (byTel.containsKey(tel)) {
                return err("该手机号已注册");
            }
            if (!pwd.equals(q.get("pwd1"))) {
                return err("两次输入的密码不同");
            }
            return ok(new JSONObject().put("id", addAccount(tel, pwd, nick).id));
        }
        if (r.equals("1_1/account/login")) {
            Account a = byTel.get(tel);
            if (a == null || !a.pwd.equals(pwd)) {
                return err("帐号或密码错误");
            }
            a.token = UUID.randomUUID().toString().replace("-", "");
            return ok(new JSONObject().put("id", a.id).put("token", a.token).put("nick", a.nick).put("reamin", a.reamin)
                    .put("g_mask", a.gmask).put("time_wait", Integer.parseInt(settings.getProperty("time_wait", "60"))));
        }
        Account a = byId.get(Integer.parseInt(q.getOrDefault("id", "0")));
        if (a == null || !a.tel.equals(tel) || !a.pwd.equals(pwd) || a.token == null || !a.token.equals(q.get("token"))) {
            return err("请重新登录");
        }
        switch (r) {
            case "1_1/account/getinfo":
                return ok(new JSONObject().put("nick", a.nick).put("tel", a.tel).put("reamin", a.reamin));
            case "1_1/account/chginfo":
                if ("1".equals(q.get("type")) && !q.getOrDefault("nick", "").isEmpty()) {
                    a.nick = q.get("nick");
                } else if ("2".equals(q.get("type")) && !q.getOrDefault("newpwd", "").isEmpty()) {
                    a.pwd = q.get("newpwd");
                } else {
                    return err("修改内容不正确");
                }
                return ok(new JSONObject());
            case "1_1/account/chongzhi":
                record("chongzhi " + a.id + " " + q.get("pay"));
                return ok(new JSONObject());
            case "1_1/account/tixian":
                if (a.reamin < 10000) {
                    return err("余额大于100元才能提现");
                }
                record("tixian " + a.id + " " + a.reamin + " " + q.get("chanel") + " " + q.get("acc"));
                return ok(new JSONObject());
            case "1_1/hongbao/post":
                int single = (int) Math.round(Double.parseDouble(q.get("single")) * 100);
                int total = single * Integer.parseInt(q.get("nu"));
                if (single <= 0 || total <= 0) {
                    return err("红包金额不正确");
                }
                if (total > a.reamin) {
                    return err("余额不足，请先充值");
                }
                a.reamin -= total;
                TextMessage tm = new TextMessage(q.getOrDefault("msg", ""));
                tm.fromNick = a.nick;
                tm.setFromUser(a.id);
                tm.setToUser(1);
                tm.nType = 2;
                tm.nMoney = total;
                tm.strLink = q.getOrDefault("link", "");
                tm.nSerId = nextSerId++;
                tm.created = System.currentTimeMillis() / 1000;
                TranObject<String> push = new TranObject<>(TranObjectType.MESSAGE);
                push.setObject(tm.toString());
                for (ChatConn c : chats) {
                    c.send(push.toString());
                }
                return ok(new JSONObject().put("ser_id", tm.nSerId).put("reamin", a.reamin));
            default:
                return err("未知请求 " + r);
        }
    }

    /** Reads one JSON object from the stream, by brace depth outside strings; null at its end. */
    static String readObject(Reader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        boolean inString = false, escaped = false;
        for (int c = in.read(); c >= 0; c = in.read()) {
            if (depth == 0 && c != '{') {
                continue;
            }
            sb.append((char) c);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return sb.toString();
            }
        }
        return null;
    }

    /** One chat client: LOGIN checked against the account, MESSAGE relayed, REFRESH ignored, LOGOUT ends it. */
    private class ChatConn extends Thread {
        final Socket socket;
        volatile Account user;

        ChatConn(Socket socket) {
            this.socket = socket;
            setDaemon(true);
        }

        synchronized void send(String json) {
            if (user == null) {
                return;
            }
            try {
                socket.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
            } catch (IOException e) {
                chats.remove(this);
            }
        }

        @Override
        public void run() {
            try (Socket s = socket; Reader in = new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)) {
                for (String json = readObject(in); json != null; json = readObject(in)) {
                    TranObject t = TranObject.objFromJson(json);
                    if (t == null || t.getType() == TranObjectType.REFRESH) {
                        continue;
                    }
                    if (t.getType() == TranObjectType.LOGOUT) {
                        record("chat logout " + (user == null ? "-" : user.id));
                        break;
                    }
                    if (t.getType() == TranObjectType.LOGIN) {
                        JSONObject u = new JSONObject((String) t.getObject());
                        Account a;
                        synchronized (StubServer.this) {
                            a = byId.get(u.optInt("id"));
                        }
                        if (a == null || !a.tel.equals(u.optString("tel")) || !a.pwd.equals(u.optString("pwd"))
                                || a.token == null || !a.token.equals(u.optString("token"))) {
                            log("chat login refused");
                            break;
                        }
                        user = a;
                        chats.add(this);
                        record("chat login " + a.id);
                        TranObject<String> resp = new TranObject<>(TranObjectType.LOGIN_RESP);
                        resp.setObject("ok");
                        send(resp.toString());
                    } else if (t.getType() == TranObjectType.MESSAGE && user != null) {
                        for (ChatConn c : chats) {
                            if (c != this) {
                                c.send(json);
                            }
                        }
                    }
                }
            } catch (IOException | JSONException e) {
                // the client went away
            }
            chats.remove(this);
        }
    }
}
