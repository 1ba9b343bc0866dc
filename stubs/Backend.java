// Stand-in for the IPTV backend of tv.gallelin.ott: login/activation, EPG, devices, statistics, the HLS stream server and channel logos.
//
// Run from the repository root, after `bash stubs/setup.sh`:
//   java stubs/Backend.java [port=443] [state-file=target/stub/state.tsv]
// Serves HTTPS on 127.0.0.1 for every host name the app uses (a hosts file maps them here) and
// dispatches on the `cmd` / `for` query parameters on every path, except /hls/… (streams) and
// /logos/… (PNG logos). Data: stubs/accounts.tsv, devices.tsv (seed), channels.tsv, programmes.tsv
// (-Dstub.data=DIR to change). TLS key: target/stub/server.p12 + server.pass (-Dstub.dir=DIR).
// Device bindings are kept in the state file. Each request is logged to stdout as one line.
// JDK only; the JSON replies are written by hand.

import com.sun.net.httpserver.*;

import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import java.util.zip.*;

public class Backend {
    static final ZoneId ATHENS = ZoneId.of("Europe/Athens");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd"), HM = DateTimeFormatter.ofPattern("HH:mm");
    static final String THUMB = "https://tv.provider.example/logos/%s.png", LINK = "https://tv.provider.example/hls/%s/index.m3u8";
    static final long LIFETIME = 86400, SYNC = 0;   // seconds, sent in mkey
    static final int SEG = 4;                       // seconds of media per HLS segment
    static final int RATE = 32000, FRAMES = SEG * RATE / 1024;   // AAC at 32 kHz: 125 frames of exactly 32 ms per segment
    static final SecureRandom RND = new SecureRandom();
    static final String KEY = hex(bytes(16));       // stream-signing secret, new each start

    record Account(int no, String code, boolean active, String error, String name) {}
    record Channel(long id, String name, String types, int pin, String codProgram, String dir, String logo) {}
    record Prog(LocalTime start, String title, String sub, String desc, String episode, String cat) {}
    record Reply(int status, String type, byte[] body, String note) {}

    static List<Account> accounts;
    static List<Channel> channels;
    static Map<Long, List<Prog>> programmes;
    static Path state;
    static final Map<String, String[]> devices = new LinkedHashMap<>();   // device_id -> {model, code}; guarded by itself
    static final Map<String, String> tokens = new ConcurrentHashMap<>();  // issued token -> account code
    static final AtomicLong events = new AtomicLong();                    // statistics event numbers

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        state = Path.of(args.length > 1 ? args[1] : "target/stub/state.tsv");
        Path data = Path.of(System.getProperty("stub.data", "stubs")), dir = Path.of(System.getProperty("stub.dir", "target/stub"));
        loadData(data);
        loadState(data.resolve("devices.tsv"));

        char[] pass = Files.readString(dir.resolve("server.pass")).trim().toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.printf("backend stand-in on https://127.0.0.1:%d  accounts=%d channels=%d devices=%d state=%s%n",
                port, accounts.size(), channels.size(), devices.size(), state);
    }

    // ---------------------------------------------------------------- dispatch

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath(), raw = ex.getRequestURI().getRawQuery();
        Map<String, String> q = query(raw);
        String ip = ex.getRemoteAddress().getAddress().getHostAddress();
        Reply r;
        try {
            r = path.startsWith("/hls/") ? hls(path, q, raw)
              : path.startsWith("/logos/") ? logo(path)
              : api(q, ip);
        } catch (Exception e) {
            r = new Reply(500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8), e.toString());
        }
        String cmd = q.getOrDefault("cmd", "-") + (q.containsKey("for") ? "/" + q.get("for") : "");
        System.out.printf("%s %s %s %s %s -> %d%s%n", LocalTime.now().withNano(0), ex.getRequestMethod(),
                ex.getRequestHeaders().getFirst("Host"), path, cmd, r.status, r.note == null ? "" : "  " + r.note);
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
    }

    static Reply api(Map<String, String> q, String ip) {
        String uuid = q.getOrDefault("device_uuid", "");
        switch (q.getOrDefault("cmd", "")) {
            case "login":
                return "add".equals(q.get("for")) ? activate(q.getOrDefault("code", "").trim(), uuid, q.getOrDefault("device_name", ""), ip) : login(uuid, ip);
            case "tv":
                return json(200, epg(LocalDate.now(ATHENS)), null);
            case "user_info":
                return deviceList(uuid, "remove".equals(q.get("for")) ? q.getOrDefault("devices", "") : null);
            case "user_statistics": {
                Account a = accountOf(uuid);
                if (a == null) a = byCode(tokens.get(q.getOrDefault("token", "")));
                return json(200, obj("userId", a == null ? 0 : a.no), null);
            }
            case "statistics": {
                long n = events.incrementAndGet();
                return json(200, obj("result", "success", "users_event", n, "pos_start", 0), "event " + n + ": " + q.getOrDefault("event_name", ""));
            }
            case "update_statistics":
                return json(200, obj("result", "update_statistics", "users_event", num(q.get("update_event")), "pos_start", 0), "event " + q.get("update_event"));
            default:
                return json(400, obj("result", "error", "error_message", "unknown cmd"), null);
        }
    }

    // ---------------------------------------------------------------- login, activation, devices

    /** cmd=login&for=add: an active code binds this device to its account; anything else refuses it. */
    static Reply activate(String code, String uuid, String model, String ip) {
        Account a = byCode(code);
        if (a != null && a.active && !uuid.isEmpty()) {
            synchronized (devices) { devices.put(uuid, new String[]{clean(model), a.code}); saveState(); }
            return loggedIn(a, ip);
        }
        // The app now stores the refused code, so the startup login must refuse too (else it loops).
        synchronized (devices) { if (devices.remove(uuid) != null) saveState(); }
        String msg = a == null ? "Невалиден код за активация." : a.error.isEmpty() ? "Абонаментът не е активен." : a.error;
        return json(200, obj("result", "error", "active", 0, "token", "", "error_message", msg), "code " + code + " refused");
    }

    /** cmd=login without for: by device_uuid; an unbound device or inactive account sends the app to the code form. */
    static Reply login(String uuid, String ip) {
        Account a = accountOf(uuid);
        if (a != null && a.active) return loggedIn(a, ip);
        return json(200, obj("result", "success", "active", 0, "token", ""), "inactive");
    }

    static Reply loggedIn(Account a, String ip) {
        String token = hex(bytes(16));
        tokens.put(token, a.code);
        String mkey = Base64.getEncoder().encodeToString((KEY + "|" + LIFETIME + "|" + SYNC + "|" + ip).getBytes(StandardCharsets.UTF_8));
        return json(200, obj("result", "success", "active", 1, "token", token, "mkey", mkey), "account " + a.no);
    }

    /** cmd=user_info (and for=remove&devices=ID): the devices of the caller's account. */
    static Reply deviceList(String uuid, String remove) {
        Account a = accountOf(uuid);
        if (a == null) return json(200, obj("result", "error", "error_message", "Устройството не е регистрирано.", "devices", List.of()), null);
        List<Object> list = new ArrayList<>();
        String note = null;
        synchronized (devices) {
            if (remove != null) {   // only a device of the caller's own account
                String[] d = devices.get(remove);
                boolean ours = d != null && d[1].equals(a.code);
                if (ours) { devices.remove(remove); saveState(); }
                note = (ours ? "removed " : "not on this account: ") + remove;
            }
            devices.forEach((id, v) -> { if (v[1].equals(a.code)) list.add(obj("device_id", id, "model", v[0])); });
        }
        return json(200, obj("result", "success", "devices", list), note);
    }

    static Account accountOf(String uuid) {
        String[] d;
        synchronized (devices) { d = devices.get(uuid); }
        return d == null ? null : byCode(d[1]);
    }

    static Account byCode(String code) {
        for (Account a : accounts) if (a.code.equals(code)) return a;
        return null;
    }

    // ---------------------------------------------------------------- EPG

    /** cmd=tv: every channel with 8 day blocks [tomorrow, today, today-1 … today-6], contiguous events. */
    static Map<String, Object> epg(LocalDate today) {
        List<Object> items = new ArrayList<>();
        for (Channel c : channels) {
            List<Object> days = new ArrayList<>();
            for (int i = -1; i <= 6; i++) days.add(obj(today.minusDays(i).format(DAY), day(c, today.minusDays(i))));
            items.add(obj("id", c.id, "name", c.name, "thumb", String.format(THUMB, c.logo), "image", "", "types", c.types,
                    "description", "", "country", "", "sound", "", "serial", 0, "favorite", 0, "pin", c.pin,
                    "cod_program", c.codProgram, "movie_link", String.format(LINK, c.dir), "movie_link_hd", "", "movie_link_sd", "",
                    "program", days));
        }
        List<String> genres = new ArrayList<>();
        for (Channel c : channels) for (String g : c.types.split(",")) if (!g.isBlank() && !genres.contains(g.trim())) genres.add(g.trim());
        List<Object> categories = new ArrayList<>();
        for (int i = 0; i < genres.size(); i++) categories.add(List.of(i + 1, genres.get(i)));
        return obj("categories", categories, "items", items);
    }

    static List<Object> day(Channel c, LocalDate d) {
        List<Prog> ps = programmes.getOrDefault(c.id, List.of(new Prog(LocalTime.MIDNIGHT, c.name, "", "", "", "")));
        String date = d.format(DAY);
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < ps.size(); i++) {
            Prog p = ps.get(i);
            LocalTime from = i == 0 ? LocalTime.MIDNIGHT : p.start, to = i + 1 < ps.size() ? ps.get(i + 1).start : LocalTime.MIDNIGHT;
            long start = d.atTime(from).atZone(ATHENS).toEpochSecond();
            long end = (i + 1 < ps.size() ? d.atTime(to) : d.plusDays(1).atStartOfDay()).atZone(ATHENS).toEpochSecond();
            out.add(obj("hour", from.format(HM), "hour_end", to.format(HM), "start", start, "end", end, "date", date,
                    "title", fill(p.title, d), "sub-title", fill(p.sub, d), "desc", fill(p.desc, d), "chunk", "",
                    "episode", fill(p.episode, d), "catalogtype", p.cat));
        }
        return out;
    }

    /** "a|b|c" picks one variant per day; {ep} is the day's episode number. */
    static String fill(String s, LocalDate d) {
        String[] v = s.split("\\|", -1);
        return v[(int) Math.floorMod(d.toEpochDay(), (long) v.length)].replace("{ep}", String.valueOf(Math.floorMod(d.toEpochDay(), 500) + 1));
    }

    // ---------------------------------------------------------------- HLS

    static final Pattern CATCHUP = Pattern.compile("[^/]+-(\\d+)-(now|\\d+)\\.m3u8"), SEGMENT = Pattern.compile("(\\d+)\\.ts");

    /** /hls/<dir>/<file>?token=<sha1>-<nonce>-<end>-<start>&remote=<ip>, signed as the app's generateSecretMovieLink does. */
    static Reply hls(String path, Map<String, String> q, String rawQuery) {
        String[] p = path.split("/");
        if (p.length != 4) return text(404, "not found");
        String dir = p[2], file = p[3], bad = tokenProblem(dir, q);
        if (bad != null) return new Reply(403, "text/plain", "forbidden\n".getBytes(), bad);
        if (channels.stream().noneMatch(c -> c.dir.equals(dir))) return text(404, "no such channel");
        long now = Instant.now().getEpochSecond(), last = now / SEG - 1;   // last complete segment
        Matcher m;
        if ((m = SEGMENT.matcher(file)).matches()) {
            long n = Long.parseLong(m.group(1));
            return n > last ? text(404, "segment in the future") : new Reply(200, "video/mp2t", segment(n), null);
        }
        if ((m = CATCHUP.matcher(file)).matches()) {
            long start = Long.parseLong(m.group(1));
            if (m.group(2).equals("now")) {   // event still running: an EVENT playlist from its start, growing
                long first = Math.max(Math.min(start / SEG, last - 2), last - 86400 / SEG);
                return playlist(first, last, "EVENT", false, rawQuery);
            }
            long first = start / SEG, end = Math.min((start + Long.parseLong(m.group(2)) + SEG - 1) / SEG - 1, last);
            if (end < first) return text(404, "not recorded yet");
            return playlist(first, Math.min(end, first + 86400 / SEG), "VOD", true, rawQuery);
        }
        if (file.endsWith(".m3u8")) return playlist(last - 5, last, null, false, rawQuery);   // live sliding window
        return text(404, "not found");
    }

    /** null if the token checks out, else why not. */
    static String tokenProblem(String dir, Map<String, String> q) {
        String[] t = q.getOrDefault("token", "").split("-");
        if (t.length != 4) return "no token";
        long now = Instant.now().getEpochSecond();
        try {
            if (Long.parseLong(t[3]) > now || now > Long.parseLong(t[2])) return "token expired / not yet valid";
        } catch (NumberFormatException e) { return "bad token"; }
        String expect = hex(sha1(dir + q.getOrDefault("remote", "") + t[3] + t[2] + KEY + t[1]));
        return expect.equals(t[0]) ? null : "bad signature";
    }

    static Reply playlist(long first, long last, String type, boolean end, String rawQuery) {
        StringBuilder s = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEG + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
        if (type != null) s.append("#EXT-X-PLAYLIST-TYPE:").append(type).append('\n');
        for (long n = first; n <= last; n++) s.append("#EXTINF:").append(SEG).append(".000,\n").append(n).append(".ts?").append(rawQuery).append('\n');
        if (end) s.append("#EXT-X-ENDLIST\n");
        return new Reply(200, "application/vnd.apple.mpegurl", s.toString().getBytes(StandardCharsets.UTF_8), (last - first + 1) + " segments");
    }

    /**
     * Segment n covers epoch seconds [n*SEG, (n+1)*SEG): an MPEG-TS with PAT, PMT (one AAC stream,
     * stream_type 0x0F on PID 0x101, which also carries the PCR) and one PES per silent ADTS frame.
     */
    static byte[] segment(long n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(188 * (FRAMES + 2));
        int cc = (int) (n & 15);
        byte[] pat = {0x00, (byte) 0xB0, 13, 0x00, 0x01, (byte) 0xC1, 0, 0, 0x00, 0x01, (byte) 0xF0, 0x00};   // program 1 -> PMT PID 0x1000
        byte[] pmt = {0x02, (byte) 0xB0, 18, 0x00, 0x01, (byte) 0xC1, 0, 0, (byte) 0xE1, 0x01, (byte) 0xF0, 0x00,
                      0x0F, (byte) 0xE1, 0x01, (byte) 0xF0, 0x00};                                          // PCR PID 0x101; AAC on 0x101
        psiPacket(out, 0x0000, cc, pat);
        psiPacket(out, 0x1000, cc, pmt);
        byte[] adts = {(byte) 0xFF, (byte) 0xF1, 0x54, 0x40, 0x01, 0x7F, (byte) 0xFC,   // MPEG-4 AAC LC, 32 kHz, mono, 11 bytes, no CRC
                       0x01, 0x40, 0x20, 0x07};                                         // one silent single-channel element + END
        int acc = (int) ((n * FRAMES) & 15);
        for (int k = 0; k < FRAMES; k++) {
            long pts = (n * SEG * 90000L + k * 1024L * 90000 / RATE) & 0x1FFFFFFFFL, pcr = (pts - 9000) & 0x1FFFFFFFFL;
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            pes.writeBytes(new byte[]{0, 0, 1, (byte) 0xC0, 0, (byte) (8 + adts.length), (byte) 0x80, (byte) 0x80, 5,
                    (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (((pts >> 14) & 0xFE) | 1), (byte) (pts >> 7), (byte) (((pts << 1) & 0xFE) | 1)});
            pes.writeBytes(adts);
            byte[] payload = pes.toByteArray();
            byte[] pkt = new byte[188];
            Arrays.fill(pkt, (byte) 0xFF);
            int af = 183 - payload.length;   // adaptation_field_length: flags + PCR + stuffing
            pkt[0] = 0x47; pkt[1] = 0x41; pkt[2] = 0x01; pkt[3] = (byte) (0x30 | (acc++ & 15));
            pkt[4] = (byte) af; pkt[5] = (byte) (k == 0 ? 0x50 : 0x10);   // random access on the first, PCR on all
            pkt[6] = (byte) (pcr >> 25); pkt[7] = (byte) (pcr >> 17); pkt[8] = (byte) (pcr >> 9); pkt[9] = (byte) (pcr >> 1);
            pkt[10] = (byte) (((pcr & 1) << 7) | 0x7E); pkt[11] = 0;
            System.arraycopy(payload, 0, pkt, 188 - payload.length, payload.length);
            out.writeBytes(pkt);
        }
        return out.toByteArray();
    }

    static void psiPacket(ByteArrayOutputStream out, int pid, int cc, byte[] section) {
        byte[] pkt = new byte[188];
        Arrays.fill(pkt, (byte) 0xFF);
        pkt[0] = 0x47; pkt[1] = (byte) (0x40 | (pid >> 8)); pkt[2] = (byte) pid; pkt[3] = (byte) (0x10 | cc); pkt[4] = 0;   // pointer_field
        System.arraycopy(section, 0, pkt, 5, section.length);
        int crc = -1;   // CRC-32/MPEG-2 over the section
        for (byte b : section) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) pkt[5 + section.length + i] = (byte) (crc >>> (24 - 8 * i));
        out.writeBytes(pkt);
    }

    // ---------------------------------------------------------------- logos

    /** /logos/<name>.png: a 96x64 PNG in one colour taken from the name. */
    static Reply logo(String path) throws IOException {
        String name = path.substring("/logos/".length());
        if (!name.endsWith(".png")) return text(404, "not found");
        int h = name.hashCode(), w = 96, ht = 64;
        byte[] rgb = {(byte) (40 + (h & 0xBF)), (byte) (40 + ((h >> 8) & 0xBF)), (byte) (40 + ((h >> 16) & 0xBF))};
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        for (int y = 0; y < ht; y++) { rows.write(0); for (int x = 0; x < w; x++) rows.write(rgb); }
        Deflater z = new Deflater();
        z.setInput(rows.toByteArray());
        z.finish();
        byte[] buf = new byte[65536];
        int len = z.deflate(buf);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) ht, 8, 2, 0, 0, 0});   // 8-bit RGB
        chunk(png, "IDAT", Arrays.copyOf(buf, len));
        chunk(png, "IEND", new byte[0]);
        return new Reply(200, "image/png", png.toByteArray(), null);
    }

    static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.writeBytes(type);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    // ---------------------------------------------------------------- data and state files

    static List<String[]> tsv(Path p) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(p)) if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        return rows;
    }

    static void loadData(Path data) throws IOException {
        accounts = new ArrayList<>();
        for (String[] r : tsv(data.resolve("accounts.tsv"))) accounts.add(new Account(accounts.size() + 1, r[0].trim(), r[1].trim().equals("1"), r[2].trim(), r[3].trim()));
        channels = new ArrayList<>();
        for (String[] r : tsv(data.resolve("channels.tsv"))) {
            Channel c = new Channel(Long.parseLong(r[0].trim()), r[1], r[2], Integer.parseInt(r[3].trim()), r[4].trim(), r[5].trim(), r[6].trim());
            // The app cuts the link at the last occurrence of the directory name and splices names into JSON text.
            if (c.id <= 0 || c.name.matches(".*[\"\\\\].*") || !c.dir.matches("\\w*[A-Za-z]\\w*") || "index now m3u8".contains(c.dir))
                throw new IllegalArgumentException("bad channel row: " + String.join(" | ", r));
            channels.add(c);
        }
        programmes = new HashMap<>();
        for (String[] r : tsv(data.resolve("programmes.tsv")))
            programmes.computeIfAbsent(Long.parseLong(r[0].trim()), k -> new ArrayList<>())
                      .add(new Prog(LocalTime.parse(r[1].trim()), r[2], r[3], r[4], r[5], r[6].trim()));
        programmes.values().forEach(l -> l.sort(Comparator.comparing(Prog::start)));
    }

    /** The state file (device_id, model, account code) holds the bindings; first seeded from devices.tsv. */
    static void loadState(Path seed) throws IOException {
        boolean fresh = !Files.exists(state);
        for (String[] r : tsv(fresh ? seed : state))
            if (fresh) devices.put(r[1].trim(), new String[]{r[2].trim(), r[0].trim()});
            else devices.put(r[0], new String[]{r[1], r[2]});
        if (fresh) saveState();
    }

    static void saveState() {   // called with the devices lock held
        try {
            StringBuilder s = new StringBuilder("# device_id\tmodel\taccount code (written by stubs/Backend.java)\n");
            devices.forEach((id, v) -> s.append(id).append('\t').append(v[0]).append('\t').append(v[1]).append('\n'));
            if (state.toAbsolutePath().getParent() != null) Files.createDirectories(state.toAbsolutePath().getParent());
            Path tmp = Path.of(state + ".tmp");
            Files.writeString(tmp, s);
            Files.move(tmp, state, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    // ---------------------------------------------------------------- small helpers: query, JSON, hashing

    /** Lenient: split on & and the first =, decode %XX (a raw + stays +); a piece without = continues the previous value. */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        String last = null;
        if (raw != null) for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i >= 0) m.put(last = decode(part.substring(0, i)), decode(part.substring(i + 1)));
            else if (last != null && !part.isEmpty()) m.put(last, m.get(last) + "&" + decode(part));
        }
        return m;
    }

    static String decode(String s) {
        try { return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static void json(StringBuilder s, Object o) {
        if (o instanceof Map<?, ?> m) {
            s.append('{');
            int i = 0;
            for (Map.Entry<?, ?> e : m.entrySet()) { if (i++ > 0) s.append(','); json(s, e.getKey()); s.append(':'); json(s, e.getValue()); }
            s.append('}');
        } else if (o instanceof List<?> l) {
            s.append('[');
            for (int i = 0; i < l.size(); i++) { if (i > 0) s.append(','); json(s, l.get(i)); }
            s.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            s.append(o);
        } else if (o == null) {
            s.append("null");
        } else {
            s.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') s.append('\\').append(c);
                else if (c < 0x20) s.append(String.format("\\u%04x", (int) c));
                else s.append(c);
            }
            s.append('"');
        }
    }

    static Reply json(int status, Object o, String note) {
        StringBuilder s = new StringBuilder();
        json(s, o);
        return new Reply(status, "application/json; charset=utf-8", s.toString().getBytes(StandardCharsets.UTF_8), note);
    }

    static Reply text(int status, String msg) {
        return new Reply(status, "text/plain", (msg + "\n").getBytes(StandardCharsets.UTF_8), msg);
    }

    static long num(String s) {
        try { return Long.parseLong(s == null ? "" : s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    static String clean(String s) { s = s.replaceAll("[\\t\\r\\n]", " ").trim(); return s.isEmpty() ? "unknown" : s; }

    static byte[] bytes(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

    static byte[] sha1(String s) {
        try { return MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    static String hex(byte[] b) { return HexFormat.of().formatHex(b); }
}
