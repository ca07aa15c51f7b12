/*
 * Stands in for the vendor's UuzoCar server, for development and tests. It is not the vendor's
 * code: it keeps users, captchas, SMS codes and passwords in memory and answers the app's HTTP
 * actions (GET or POST /?a=...) and its TCP frames (ByteCls layout) on 127.0.0.1 only.
 *
 * SMS codes are "sent" by printing "SMS <mobile> <code>" on the console stream; TCP reports are
 * printed as "REPORT <userId> <text>". Every request prints one line so a person can follow it.
 *
 * Run:  java stubs/server/src/stub/VendorServer.java <httpPort> <tcpPort> [<version> <apkFile>]
 * Test: new VendorServer(console, version, apkOrNull).start(0, 0); ... httpPort(), tcpPort(), stop()
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class VendorServer {
    private static final String APP_TYPE = "Android_UuzoCar";
    private static final byte[] DES_KEY = "UuzoCar1".getBytes(StandardCharsets.US_ASCII); // key = IV
    private static final int MAX_CAPTCHAS = 1000;

    private static final class User {
        final int id;
        final String mobile, deviceId;
        String loginPwd = ""; // SHA-256 of id:password once a password is set; never the password

        User(int id, String mobile, String deviceId) { this.id = id; this.mobile = mobile; this.deviceId = deviceId; }

        String json() {
            return "{\"ID\":" + id + ",\"LoginName\":" + q(mobile) + ",\"Password\":\"\",\"IDCard\":\"\""
                    + ",\"IDCardEndTime\":\"\",\"IsSMRZ\":0,\"LoginPwd\":" + q(loginPwd)
                    + ",\"DeviceID\":" + q(deviceId) + "}";
        }
    }

    /** One TCP connection; writes are serialized because another connection's login may kick it. */
    private static final class Conn {
        final Socket socket;
        Conn(Socket socket) { this.socket = socket; }
        synchronized void send(byte[] frame) { try { socket.getOutputStream().write(frame); } catch (IOException e) { close(); } }
        void close() { try { socket.close(); } catch (IOException ignored) { } }
    }

    /** Answers {"Status":"Err","Content":message}. */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        Refusal(String message) { super(message); }
    }

    private final PrintStream console;
    private final int version;
    private final File apk;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> captchas = new LinkedHashMap<>(); // AC id -> plain code; stays good until MAX_CAPTCHAS newer ones
    private final Map<String, String> smsCodes = new HashMap<>();       // mobile -> last unused SMS code
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Conn> sessions = new HashMap<>();        // user ID -> newest logged-in connection
    private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
    private final List<String> reports = new ArrayList<>();
    private int nextId = 1;
    private HttpServer http;
    private ServerSocket tcp;
    private ExecutorService pool;
    private int httpPort = -1, tcpPort = -1;

    public VendorServer(PrintStream console, int version, File apk) {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        this.console = console;
        this.version = version;
        this.apk = apk;
    }

    /** Binds both servers on 127.0.0.1; a port of 0 picks a free one. */
    public synchronized void start(int httpPort, int tcpPort) throws IOException {
        if (http != null) throw new IllegalStateException("already started");
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket ss = new ServerSocket(tcpPort, 50, loopback);
        HttpServer hs;
        try { hs = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0); } catch (IOException e) { ss.close(); throw e; }
        pool = Executors.newCachedThreadPool(r -> daemon(r, "VendorServer-http"));
        hs.createContext("/", this::handle);
        hs.setExecutor(pool);
        hs.start();
        http = hs;
        tcp = ss;
        this.httpPort = hs.getAddress().getPort();
        this.tcpPort = ss.getLocalPort();
        daemon(() -> acceptLoop(ss), "VendorServer-tcp").start();
    }

    public synchronized int httpPort() { return httpPort; }
    public synchronized int tcpPort() { return tcpPort; }

    /** Reports received so far, each as "<userId> <text>". */
    public synchronized List<String> reports() { return new ArrayList<>(reports); }

    public void stop() {
        HttpServer hs;
        ServerSocket ss;
        ExecutorService p;
        synchronized (this) { hs = http; ss = tcp; p = pool; http = null; tcp = null; pool = null; }
        if (hs != null) hs.stop(0);
        if (ss != null) try { ss.close(); } catch (IOException ignored) { }
        for (Conn c : conns) c.close();
        if (p != null) p.shutdownNow();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/")) {
                String query = ex.getRequestURI().getRawQuery(), method = ex.getRequestMethod();
                if (method.equals("POST")) query = query + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8); // form fields
                reply(ex, 200, "application/json; charset=utf-8", answer(method, query).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/captcha")) {
                String ac = "", code;
                try { ac = parse(ex.getRequestURI().getRawQuery()).getOrDefault("AC", ""); } catch (IllegalArgumentException ignored) { }
                synchronized (this) { code = captchas.get(ac); }
                log("HTTP captcha " + ac + (code == null ? " not found" : " image"));
                if (code == null) reply(ex, 404, "text/plain; charset=utf-8", "no such captcha".getBytes(StandardCharsets.UTF_8));
                else reply(ex, 200, "image/png", png(code));
            } else if (apk != null && path.equals("/" + apk.getName()) && apk.isFile()) {
                log("HTTP download " + apk.getName() + " " + apk.length() + " bytes");
                ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                if (ex.getRequestMethod().equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(apk.length()));
                    ex.sendResponseHeaders(200, -1);
                    return;
                }
                ex.sendResponseHeaders(200, apk.length());
                try (OutputStream out = ex.getResponseBody()) { Files.copy(apk.toPath(), out); }
            } else {
                log("HTTP " + path + " not found");
                reply(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private synchronized String answer(String method, String rawQuery) {
        String action = "";
        try {
            Map<String, String> p = parse(rawQuery);
            action = p.getOrDefault("a", "");
            String content = act(action, p);
            log("HTTP " + method + " " + action + " OK " + content);
            return "{\"Status\":\"OK\",\"Content\":" + content + "}";
        } catch (Refusal r) {
            log("HTTP " + method + " " + action + " Err " + r.getMessage());
            return "{\"Status\":\"Err\",\"Content\":" + q(r.getMessage()) + "}";
        } catch (IllegalArgumentException e) { // malformed %-escapes
            log("HTTP bad query " + rawQuery);
            return "{\"Status\":\"Err\",\"Content\":" + q("参数错误") + "}";
        }
    }

    /** Runs one action and returns the JSON text of its Content. */
    private String act(String action, Map<String, String> p) throws Refusal {
        switch (action) {
            case "cu": {
                if (!APP_TYPE.equals(p.get("Type"))) throw new Refusal("未知的应用类型");
                String ac = HexFormat.of().formatHex(randomBytes(8)), code = fourDigits();
                captchas.put(ac, code);
                for (Iterator<String> it = captchas.keySet().iterator(); captchas.size() > MAX_CAPTCHAS; ) { it.next(); it.remove(); }
                String base = "http://127.0.0.1:" + httpPort;
                return "{\"Version\":" + version + ",\"Url\":" + q(apk == null ? "" : base + apkPath())
                        + ",\"UpdateReadme\":" + q("模拟服务器版本 " + version) + ",\"AC\":" + q(ac)
                        + ",\"AC2\":" + q(desEncrypt(code)) + ",\"ImageUrl\":" + q(base + "/captcha?AC=" + ac) + "}";
            }
            case "gvc": {
                String mobile = p.getOrDefault("Mobile", ""), code = captchas.get(p.getOrDefault("AC", ""));
                if (code == null || !code.equals(p.get("Code"))) throw new Refusal("图形验证码错误，请刷新");
                if (!mobile.matches("[0-9]{11}")) throw new Refusal("手机号码不正确");
                String sms = fourDigits();
                smsCodes.put(mobile, sms);
                console.println("SMS " + mobile + " " + sms);
                return q("验证码已发送");
            }
            case "cvc": {
                String mobile = p.getOrDefault("Mobile", "");
                takeCode(mobile, p.get("Code"));
                User u = byMobile(mobile);
                if (u == null) {
                    u = new User(nextId++, mobile, deviceId());
                    users.put(u.id, u);
                }
                return u.json();
            }
            case "cpwd": {
                User u = byMobile(p.getOrDefault("Mobile", ""));
                if (u == null || u.loginPwd.isEmpty() || !u.loginPwd.equals(hash(u.id, p.getOrDefault("Pwd", ""))))
                    throw new Refusal("手机号码或密码错误");
                return u.json();
            }
            case "mp": {
                User u = member(p);
                String oldPwd = des(p, "OldPwd"), newPwd = des(p, "NewPwd");
                if (!u.loginPwd.isEmpty() && !u.loginPwd.equals(hash(u.id, oldPwd))) throw new Refusal("当前密码错误");
                return setPassword(u, newPwd);
            }
            case "fpwd": {
                User u = member(p);
                String code = des(p, "Code"), newPwd = des(p, "NewPwd");
                if (newPwd.isEmpty()) throw new Refusal("新的密码不能为空");
                takeCode(u.mobile, code);
                return setPassword(u, newPwd);
            }
            case "cvc1": {
                User u = member(p);
                takeCode(u.mobile, des(p, "Code"));
                users.remove(u.id);
                sessions.remove(u.id);
                return q("帐号已注销");
            }
            case "logout": {
                String id = des(p, "ID"), name = des(p, "UserName");
                User u = users.get(toInt(id));
                if (u == null || !u.mobile.equals(name)) throw new Refusal("用户信息不符");
                return q("已登出");
            }
            default:
                throw new Refusal("未知的操作");
        }
    }

    private void takeCode(String mobile, String code) throws Refusal {
        String sent = smsCodes.get(mobile);
        if (sent == null || !sent.equals(code)) throw new Refusal("短信验证码错误或已失效");
        smsCodes.remove(mobile);
    }

    private String setPassword(User u, String newPwd) throws Refusal {
        if (newPwd.isEmpty()) throw new Refusal("新的密码不能为空");
        u.loginPwd = hash(u.id, newPwd);
        return q(u.loginPwd);
    }

    private User member(Map<String, String> p) throws Refusal {
        User u = users.get(toInt(des(p, "MemberID")));
        if (u == null) throw new Refusal("用户不存在");
        return u;
    }

    private User byMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    /** A DES parameter in clear: "" when absent, Err when it does not decrypt. */
    private static String des(Map<String, String> p, String name) throws Refusal {
        String v = p.get(name);
        if (v == null || v.isEmpty()) return "";
        try {
            return desDecrypt(v.replace(' ', '+')); // a '+' sent unescaped arrives as a space
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new Refusal("参数错误");
        }
    }

    private String apkPath() { return "/" + URLEncoder.encode(apk.getName(), StandardCharsets.UTF_8).replace("+", "%20"); }

    private byte[] png(String code) throws IOException {
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 4; i++) g.drawLine(random.nextInt(100), random.nextInt(40), random.nextInt(100), random.nextInt(40));
        g.setColor(new Color(30, 60, 150));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
        g.drawString(code, 18, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- TCP

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Conn c = new Conn(ss.accept());
                conns.add(c);
                daemon(() -> serve(c), "VendorServer-conn").start();
            } catch (IOException e) {
                if (ss.isClosed()) return;
            }
        }
    }

    /** Reads a stream, keeping an incomplete frame until the rest arrives. */
    private void serve(Conn c) {
        byte[] buf = new byte[4096];
        int n = 0;
        try (InputStream in = c.socket.getInputStream()) {
            for (int r; ; n += r) {
                int used = frames(c, buf, n);
                System.arraycopy(buf, used, buf, 0, n - used);
                n -= used;
                if (n == buf.length) buf = Arrays.copyOf(buf, buf.length * 2);
                if ((r = in.read(buf, n, buf.length - n)) < 0) break;
            }
        } catch (IOException ignored) {
        } finally {
            c.close();
            conns.remove(c);
            synchronized (this) { sessions.values().removeIf(v -> v == c); }
        }
    }

    /** Handles the complete frames in b[0..n) and returns how many bytes were consumed. */
    private int frames(Conn c, byte[] b, int n) {
        int p = 0;
        while (n - p >= 2) {
            if (b[p] != 0x7e || b[p + 1] != 0x5e) { p++; continue; } // resync on the head
            if (n - p < 10) break;
            int len = (b[p + 8] & 0xff) << 8 | (b[p + 9] & 0xff);
            if (n - p < len + 12) break;
            byte xor = 0;
            for (int i = 0; i < len; i++) xor ^= b[p + 10 + i];
            if (xor == b[p + 10 + len] && b[p + 11 + len] == 0x7f)
                frame(c, b[p + 2], ByteBuffer.wrap(b, p + 3, 4).getInt(), b[p + 7], Arrays.copyOfRange(b, p + 10, p + 10 + len));
            else
                log("TCP dropped a frame with a bad XOR or tail");
            p += len + 12;
        }
        return p;
    }

    private void frame(Conn c, byte type, int userId, byte dataId, byte[] payload) {
        if (type == 0x02) {
            int z = 0;
            while (z < payload.length && payload[z] != 0) z++;
            String device = new String(payload, 0, z, StandardCharsets.US_ASCII);
            Conn older = null;
            int status;
            synchronized (this) {
                User u = users.get(userId);
                status = u != null && u.deviceId.equals(device) ? 0 : 1;
                if (status == 0) older = sessions.put(userId, c);
            }
            log("TCP login " + userId + " " + device + " status " + status);
            c.send(frame(0x02, userId, dataId, new byte[] {(byte) status}));
            if (older != null && older != c && !older.socket.isClosed()) {
                log("TCP login " + userId + " replaces an older connection: status 2 sent to it");
                older.send(frame(0x02, userId, 0, new byte[] {2}));
            }
        } else if (type == 0x03) {
            String text = new String(payload, StandardCharsets.UTF_8);
            synchronized (this) { reports.add(userId + " " + text); }
            console.println("REPORT " + userId + " " + text);
            c.send(frame(0x03, userId, dataId, new byte[0]));
        } else {
            log("TCP ignored frame type 0x" + String.format("%02x", type));
        }
    }

    /** Builds a frame in the app's ByteCls layout. */
    public static byte[] frame(int type, int userId, int dataId, byte[] payload) {
        byte xor = 0;
        for (byte v : payload) xor ^= v;
        return ByteBuffer.allocate(payload.length + 12).put((byte) 0x7e).put((byte) 0x5e).put((byte) type)
                .putInt(userId).put((byte) dataId).putShort((short) payload.length).put(payload)
                .put(xor).put((byte) 0x7f).array();
    }

    // ---------------------------------------------------------------- helpers

    /** Encrypts like the app's DESEncryptor: DES/CBC/PKCS5Padding, key = IV = "UuzoCar1", Base64. */
    public static String desEncrypt(String text) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String desDecrypt(String base64) throws GeneralSecurityException {
        byte[] data = Base64.getDecoder().decode(base64.replaceAll("\\s", ""));
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(DES_KEY, "DES"), new IvParameterSpec(DES_KEY));
        return c;
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> m = new HashMap<>();
        if (rawQuery == null) return m;
        for (String part : rawQuery.split("&")) {
            if (part.isEmpty()) continue;
            int i = part.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? part : part.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A JSON string literal. */
    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20 || ch == 0x2028 || ch == 0x2029) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    private static String hash(int id, String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(md.digest((id + ":" + password).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int toInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private byte[] randomBytes(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b; }

    private String fourDigits() { return String.valueOf(1000 + random.nextInt(9000)); }

    private String deviceId() { return HexFormat.ofDelimiter(":").withUpperCase().formatHex(randomBytes(6)); }

    private void log(String line) { console.println(line); }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length != 2 && args.length != 4) {
            System.err.println("usage: java VendorServer.java <httpPort> <tcpPort> [<version> <apkFile>]");
            System.exit(2);
        }
        File apk = args.length == 4 ? new File(args[3]) : null;
        if (apk != null && !apk.isFile()) {
            System.err.println("no such file: " + apk);
            System.exit(2);
        }
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        VendorServer server = new VendorServer(out, args.length == 4 ? Integer.parseInt(args[2]) : 1, apk);
        server.start(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        out.println("VendorServer: http://127.0.0.1:" + server.httpPort() + "/  tcp 127.0.0.1:" + server.tcpPort());
        Thread.currentThread().join();
    }
}
