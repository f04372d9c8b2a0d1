/*
 * Stand-in for the app's remote data API and push registration server, for this project. It
 * answers the queries the app sends by selecting from the small data files in stubs/server/data,
 * and serves the placeholder files in stubs/server/files. It binds 127.0.0.1 only.
 *
 * Run alone from the project root:   java stubs/server/stub/DataServer.java <port> [server folder]
 * and start the app with the two system properties that main prints (ir.data.base.url and
 * ir.gcm.server.url). Tests call start(0) in-process instead.
 *
 * It reads requests from a plain socket rather than com.sun.net.httpserver, because the app sends
 * '|' unencoded in its queries (id=MDA:5079|MDA:1828), and that server refuses such a request.
 */
package stub;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DataServer {

    /** System property naming the folder that holds data/ and files/, by default stubs/server. */
    public static final String DIR_PROPERTY = "ir.server.dir";
    /** Calendar days and trading days are those of the market's zone. */
    private static final ZoneId ZONE = ZoneId.of("Europe/Stockholm");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /** The finest price step in seconds; coarser resolutions add up its volumes. */
    private static final int STEP = 300;
    /** A trading session, Monday to Friday: 5-minute steps from 09:00 to 17:25. */
    private static final LocalTime OPEN = LocalTime.of(9, 0);
    private static final int STEPS_A_SESSION = 102;
    private static final int MAX_POINTS = 20000;
    private static final String TEXT = "text/plain; charset=utf-8";

    private static ServerSocket sServer;
    private static Thread sAcceptThread;
    private static File sDir;
    private static final List<String> sRegistrations = new ArrayList<String>();
    private static volatile boolean sRefuseRegistrations;
    private static volatile boolean sRefuseData;

    /**
     * Starts the server on the port (0 picks a free one) and returns the port. A second call
     * returns the port of the server already running.
     */
    public static synchronized int start(int port) {
        if (sServer != null) {
            return sServer.getLocalPort();
        }
        sDir = new File(System.getProperty(DIR_PROPERTY, "stubs/server"));
        if (!new File(sDir, "data").isDirectory()) {
            throw new IllegalStateException("No data folder in " + sDir.getAbsolutePath());
        }
        try {
            sServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final ServerSocket server = sServer;
        sAcceptThread = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread thread = new Thread(() -> serve(socket), "DataServer connection");
                    thread.setDaemon(true);
                    thread.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "DataServer");
        sAcceptThread.setDaemon(true);
        sAcceptThread.start();
        return sServer.getLocalPort();
    }

    public static void main(String[] args) throws InterruptedException {
        if (args.length > 1) {
            System.setProperty(DIR_PROPERTY, args[1]);
        }
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("-Dir.data.base.url=http://127.0.0.1:" + port + "/app/company/");
        System.out.println("-Dir.gcm.server.url=http://127.0.0.1:" + port + "/push");
        sAcceptThread.join();
    }

    /** The register.php requests accepted so far, as "device_token=...&language=...&app_id=...". */
    public static List<String> registrations() {
        synchronized (sRegistrations) {
            return new ArrayList<String>(sRegistrations);
        }
    }

    /** While refuse is true, register.php answers 503 and records nothing. */
    public static void refuseRegistrations(boolean refuse) {
        sRefuseRegistrations = refuse;
    }

    /** While refuse is true, the data API answers 503, as when the network fails. */
    public static void refuseData(boolean refuse) {
        sRefuseData = refuse;
    }

    private static void serve(Socket connection) {
        try (Socket socket = connection) {
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String host = "127.0.0.1:" + socket.getLocalPort();
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                if (line.regionMatches(true, 0, "Host:", 0, 5)) {
                    host = line.substring(5).trim();
                }
            }
            Reply reply;
            try {
                if (request.length != 3) {
                    throw new Reply(400, "Bad request line");
                }
                reply = route(request[1], "http://" + host);
            } catch (Reply e) {
                reply = e;
            } catch (IllegalArgumentException | DateTimeException e) {
                reply = new Reply(400, String.valueOf(e));
            } catch (RuntimeException e) {
                reply = new Reply(500, String.valueOf(e));
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\nContent-Type: "
                    + reply.type + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (IOException e) {
            // The client went away; there is no one to answer.
        }
    }

    private static Reply route(String target, String base) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        Map<String, String> params = parseQuery(q < 0 ? "" : target.substring(q + 1));
        if ("/app/company/".equals(path) || "/app/company".equals(path)) {
            if (sRefuseData) {
                throw new Reply(503, "Data is refused");
            }
            String body = json(data(params, base), new StringBuilder()).toString();
            return new Reply(200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        } else if ("/push/register.php".equals(path)) {
            return register(params);
        } else if (path.startsWith("/files/")) {
            return serveFile(path.substring("/files/".length()));
        }
        throw new Reply(404, "No such path: " + path);
    }

    private static Map<String, Object> data(Map<String, String> params, String base) {
        String type = params.get("type");
        String lang = "sv".equals(params.get("lang")) ? "sv" : "en";
        if ("press".equals(type)) {
            // The feed is filed under the issuer that the query names.
            String issuer = params.containsKey("issuer") ? params.get("issuer") : "press";
            return series(issuer, feed("news.txt", lang, base, params));
        } else if ("events".equals(type)) {
            return series("events", feed("events.txt", lang, base, params));
        } else if ("imagearchive".equals(type)) {
            return series("imagearchive", images(params.get("category"), base));
        } else if ("calendar".equals(type)) {
            return series("calendar", calendar(params.get("view"), lang));
        } else if ("table".equals(type)) {
            return series("table", table(params.get("name")));
        } else if ("history".equals(type)) {
            return obj("data", history(params));
        } else if ("quote".equals(type)) {
            return obj("data", quote(params));
        }
        throw new Reply(400, "Unknown type: " + type);
    }

    /** The news or results items of the language, newest first, as many as the limit asks. */
    private static List<Object> feed(String name, String lang, String base, Map<String, String> params) {
        List<String[]> rows = rows(name, 1, lang);
        sortNewestFirst(rows, 3);
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : rows.size();
        List<Object> items = new ArrayList<Object>();
        for (String[] row : rows.subList(0, Math.min(limit, rows.size()))) {
            List<Object> files = new ArrayList<Object>();
            for (String spec : row[4].split(";")) {
                // "name" alone, or "name / group / type / title / caption" for the results
                String[] file = spec.trim().split("\\s*/\\s*");
                Map<String, Object> entry = file(file[0], base);
                if (file.length == 5) {
                    entry.put("attributes",
                            obj("title", file[3], "caption", file[4], "group", file[1], "type", file[2]));
                }
                files.add(entry);
            }
            // The id comes first: the app files the files under the id read before them.
            items.add(obj("id", Long.valueOf(row[0]), "published_ts", seconds(row[3]),
                    "type", "null".equals(row[2]) ? null : row[2],
                    "headline", row[5], "body", row[6], "files", files));
        }
        return items;
    }

    private static List<Object> images(String category, String base) {
        List<String[]> rows = rows("images.txt", category == null ? -1 : 1, category);
        sortNewestFirst(rows, 2);
        List<Object> items = new ArrayList<Object>();
        for (String[] row : rows) {
            Map<String, Object> location = obj("location", base + "/files/" + row[3]);
            items.add(obj("id", Long.valueOf(row[0]), "date_ts", seconds(row[2]), "category", row[1],
                    "title", row[4], "description", row[5],
                    "versions", obj("thumbnail", location, "lowres", location, "highres", location)));
        }
        return items;
    }

    private static List<Object> calendar(String view, String lang) {
        boolean upcoming = "upcoming".equals(view);
        if (!upcoming && !"archived".equals(view)) {
            throw new Reply(400, "view must be upcoming or archived");
        }
        // Upcoming holds today and later, soonest first; archived the days before, latest first.
        Comparator<String[]> byDay = Comparator.comparing(row -> Long.valueOf(row[1]));
        List<String[]> rows = rows("calendar.txt", 2, lang).stream()
                .filter(row -> Long.parseLong(row[1]) >= 0 == upcoming)
                .sorted(upcoming ? byDay : byDay.reversed()).collect(Collectors.toList());
        LocalDate today = LocalDate.now(ZONE);
        List<Object> items = new ArrayList<Object>();
        for (String[] row : rows) {
            items.add(obj("id", Long.valueOf(row[0]), "date", DAY.format(today.plusDays(Long.parseLong(row[1]))),
                    "title", row[3], "text", row[4]));
        }
        return items;
    }

    private static List<Object> table(String name) {
        List<Object> items = new ArrayList<Object>();
        for (String[] row : rows("tables.txt", 0, String.valueOf(name))) {
            List<Object> values = new ArrayList<Object>();
            for (int i = 5; i < row.length; i++) {
                values.add(row[i].isEmpty() ? "" : new BigDecimal(row[i]));
            }
            // An empty unit or graph is sent as null: the app reads a missing graph as graphable.
            items.add(obj("label", row[4], "attributes", obj("style", row[1],
                    "unit", row[2].isEmpty() ? null : row[2], "graph", obj("attr", row[3].isEmpty() ? null : row[3])),
                    "values", values));
        }
        if (items.isEmpty()) {
            throw new Reply(404, "No table named " + name);
        }
        return items;
    }

    /**
     * The prices of the trading sessions from the day on, up to now: a 5min point each step of a
     * session, a 60min point each hour from 09:00 to 16:00, a day point at each session's open.
     * A point's volume runs until the next point of its session, the last one's until the close.
     */
    private static Map<String, Object> history(Map<String, String> params) {
        String resolution = params.get("resolution");
        int steps = "5min".equals(resolution) ? 1 : "60min".equals(resolution) ? 12
                : "day".equals(resolution) ? STEPS_A_SESSION : 0;
        if (steps == 0) {
            throw new Reply(400, "resolution must be 5min, 60min or day");
        }
        LocalDate from = LocalDate.parse(String.valueOf(params.get("from")), DAY);
        long now = Instant.now().getEpochSecond();
        if ((now - from.atStartOfDay(ZONE).toEpochSecond()) / (steps * STEP) > MAX_POINTS) {
            throw new Reply(400, "Too many points; ask from a later day or in a coarser resolution");
        }
        List<long[]> points = new ArrayList<long[]>();
        for (LocalDate day = from; !day.isAfter(LocalDate.now(ZONE)); day = day.plusDays(1)) {
            long open = open(day);
            for (int k = 0; isWeekday(day) && k + steps <= STEPS_A_SESSION && open + k * STEP <= now; k += steps) {
                int end = k + 2 * steps > STEPS_A_SESSION ? STEPS_A_SESSION : k + steps;
                points.add(new long[] {open + k * STEP, open + end * STEP});
            }
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (Instrument instrument : instruments(params.get("id"))) {
            List<Object> series = new ArrayList<Object>();
            for (long[] point : points) {
                series.add(obj("timestamp", point[0], "openprice", instrument.price(point[0]),
                        "volume", instrument.volume(point[0], point[1], now)));
            }
            data.put(instrument.id, obj("series", series));
        }
        return data;
    }

    /**
     * The quote at the latest step of the latest session (today's once open, else the weekday's
     * before), from the same prices that the history gives; the change is from the close of the
     * session before it.
     */
    private static Map<String, Object> quote(Map<String, String> params) {
        long now = Instant.now().getEpochSecond();
        LocalDate day = session(LocalDate.now(ZONE), now);
        LocalDate before = session(day.minusDays(1), now);
        long open = open(day);
        long last = Math.min(now - now % STEP, open + (STEPS_A_SESSION - 1) * STEP);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (Instrument instrument : instruments(params.get("id"))) {
            BigDecimal price = instrument.price(last);
            BigDecimal high = price;
            BigDecimal low = price;
            for (long t = open; t <= last; t += STEP) {
                high = high.max(instrument.price(t));
                low = low.min(instrument.price(t));
            }
            BigDecimal close = instrument.price(open(before) + (STEPS_A_SESSION - 1) * STEP);
            BigDecimal diff = price.subtract(close);
            data.put(instrument.id, obj("values", obj("timestamp", last, "last", price, "high", high, "low", low,
                    "buy", price.subtract(instrument.tick), "sell", price.add(instrument.tick),
                    "volume", instrument.volume(open, last + STEP, now), "diff", diff,
                    "diffpercent", diff.movePointRight(2).divide(close, 2, RoundingMode.HALF_UP))));
        }
        return data;
    }

    /** The time a day's session opens, in seconds; a day at 09:00 is always on the 5-minute grid. */
    private static long open(LocalDate day) {
        return day.atTime(OPEN).atZone(ZONE).toEpochSecond();
    }

    /** The latest day, the given one or one before it, whose session has opened by now. */
    private static LocalDate session(LocalDate day, long now) {
        while (!isWeekday(day) || open(day) > now) {
            day = day.minusDays(1);
        }
        return day;
    }

    private static boolean isWeekday(LocalDate day) {
        return day.getDayOfWeek() != DayOfWeek.SATURDAY && day.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    private static List<Instrument> instruments(String ids) {
        List<Instrument> instruments = new ArrayList<Instrument>();
        for (String id : String.valueOf(ids).split("\\|")) {
            List<String[]> rows = rows("instruments.txt", 0, id);
            if (rows.isEmpty()) {
                throw new Reply(404, "Unknown instrument: " + id);
            }
            instruments.add(new Instrument(rows.get(0)));
        }
        return instruments;
    }

    private static Reply register(Map<String, String> params) {
        String token = params.get("device_token");
        if (token == null || token.isEmpty()) {
            throw new Reply(400, "device_token is required");
        }
        String line = "device_token=" + token + "&language=" + params.getOrDefault("language", "")
                + "&app_id=" + params.getOrDefault("app_id", "");
        if (sRefuseRegistrations) {
            System.out.println("register.php refused: " + line);
            throw new Reply(503, "Registrations are refused");
        }
        synchronized (sRegistrations) {
            sRegistrations.add(line);
        }
        System.out.println("register.php: " + line);
        return new Reply(200, "OK");
    }

    private static Reply serveFile(String name) {
        File file = new File(sDir, "files/" + name);
        if (!name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*") || !file.isFile()) {
            throw new Reply(404, "No such file: " + name);
        }
        String mimetype = mimetype(name);
        try {
            return new Reply(200, "text".equals(mimetype) ? TEXT : mimetype, Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A feed's entry for one of the served files, with its real size. */
    private static Map<String, Object> file(String name, String base) {
        File file = new File(sDir, "files/" + name);
        if (!file.isFile()) {
            throw new IllegalStateException("Missing file " + file);
        }
        return obj("name", name, "location", base + "/files/" + name,
                "mimetype", mimetype(name), "filesize", file.length());
    }

    private static String mimetype(String name) {
        List<String[]> rows = rows("mimetypes.txt", 0, name.substring(name.lastIndexOf('.') + 1));
        if (rows.isEmpty()) {
            throw new IllegalStateException("No mimetype for " + name);
        }
        return rows.get(0)[1];
    }

    /**
     * Reads a data file: a row a line, fields separated by '|', lines starting with '#' left out.
     * With a column of 0 or more, keeps only the rows whose field there equals value.
     */
    private static List<String[]> rows(String name, int column, String value) {
        List<String[]> rows = new ArrayList<String[]>();
        try {
            File file = new File(sDir, "data/" + name);
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    String[] fields = line.trim().split("\\s*\\|\\s*", -1);
                    if (column < 0 || fields[column].equals(value)) {
                        rows.add(fields);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return rows;
    }

    /** Sorts newest first by the time in the column, then by id. */
    private static void sortNewestFirst(List<String[]> rows, int column) {
        Comparator<String[]> byTime = Comparator.comparing(row -> seconds(row[column]));
        Collections.sort(rows, byTime.thenComparing(row -> Long.valueOf(row[0])).reversed());
    }

    /** Seconds since the epoch of a "yyyy-MM-dd HH:mm" time in UTC. */
    private static long seconds(String time) {
        return LocalDateTime.parse(time, MINUTE).toEpochSecond(ZoneOffset.UTC);
    }

    private static Map<String, Object> series(String key, List<Object> items) {
        return obj("data", obj(key, obj("series", items)));
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static StringBuilder json(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json(entry.getValue(), json(entry.getKey(), out).append(':')).append(',');
            }
            close(out, '}');
        } else if (value instanceof List) {
            out.append('[');
            for (Object item : (List<?>) value) {
                json(item, out).append(',');
            }
            close(out, ']');
        } else if (value instanceof String) {
            out.append('"');
            for (char c : ((String) value).toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c
                        : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            out.append('"');
        } else {
            out.append(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value);
        }
        return out;
    }

    /** Ends an object or array, in place of the comma after its last value if it has one. */
    private static void close(StringBuilder out, char bracket) {
        if (out.charAt(out.length() - 1) == ',') {
            out.setLength(out.length() - 1);
        }
        out.append(bracket);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }

    /** One row of instruments.txt, with its price and volume at any time. */
    private static class Instrument {
        final String id;
        final double base, swing, period;
        final BigDecimal tick;
        final long volume;

        Instrument(String[] row) {
            id = row[0];
            base = Double.parseDouble(row[2]);
            swing = Double.parseDouble(row[3]);
            period = Double.parseDouble(row[4]);
            tick = new BigDecimal(row[5]);
            volume = Long.parseLong(row[6]);
        }

        /** The price at time t (seconds): a slow wave, a faster one and an intraday ripple. */
        BigDecimal price(long t) {
            double days = t / 86400.0;
            double wave = swing * Math.sin(2 * Math.PI * days / period)
                    + swing / 3 * Math.sin(2 * Math.PI * days * 5 / period + 1)
                    + swing / 12 * Math.sin(2 * Math.PI * t / 9000.0 + period);
            return BigDecimal.valueOf(base * (1 + wave)).setScale(2, RoundingMode.HALF_UP);
        }

        /** The volume traded from start until end, summed over the 5-minute steps up to now. */
        long volume(long start, long end, long now) {
            long sum = 0;
            for (long t = start; t < end && t <= now; t += STEP) {
                sum += Math.round(volume * (1 + 0.6 * Math.sin(2 * Math.PI * t / 19000.0 + period)));
            }
            return sum;
        }
    }

    /** An answer; thrown, it ends the request at once with its status (errors as plain text). */
    private static class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            super(null, null, false, false);
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Reply(int status, String text) {
            this(status, TEXT, text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
