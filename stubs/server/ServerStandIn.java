/*
 * Stands in for the lost server of the Legkogotovit app: every http://www.<host>.example host the
 * app names is this one server. It answers /get/api_v2/api.php by the "action" parameter, the
 * version files under /downloads/app/, the images under /i/ and the cache archives under /cache/.
 * Answers are computed from the seed data in data/ and the request; comments, spam flags, rooms,
 * messages and views change in memory only. Plain Java 17, no dependencies.
 *
 *   java [-Dhost=127.0.0.1] [-Dversion=239] [-Ddata=DIR] [-Dpidfile=FILE] stubs/server/ServerStandIn.java [port]
 *
 * port defaults to 80; version is the code app_version.txt reports (239 = the app's own, so no
 * update is offered; a PUT of app_version.txt?version=N publishes another); data defaults to stubs/server/data or ./data. The pid is printed and, with
 * -Dpidfile, written there; stop the server by killing that pid.
 */
import com.sun.net.httpserver.*;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.text.Collator;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.imageio.ImageIO;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.stream.Collectors.toList;

/**
 * All model state is static. After startup it changes only inside api, which handle calls while
 * holding the class lock. The executor runs exchanges on several threads, so that lock is what
 * keeps comments, rooms, messages, views and read flags consistent.
 */
public class ServerStandIn {
    static final String HTML = "text/html; charset=UTF-8", TEXT = "text/plain; charset=UTF-8";
    /** The cache screen treats main category 12 as free (recipe/cache/CacheActivity.java:894). */
    static final int FREE_SECTION = 12;
    /**
     * A cache request counts as paid only when its SKU parameter is one of these codes (see
     * cacheLinks).
     */
    static final Set<String> CACHE_SKUS = Set.of("com.alpha.legkogotovit.enable.cache", "com.alpha.legkogotovit.full.premium");
    static final Locale RU = new Locale("ru");
    /**
     * Russian collation, so by_name sorting follows the alphabet rather than raw char codes.
     */
    static final Collator COLLATOR = Collator.getInstance(RU);
    /**
     * Removes one common Russian ending from a search word so that different case forms share a
     * stem. The match that starts earliest wins, so the longest listed ending goes: "котлетами"
     * becomes "котлет".
     */
    static final Pattern ENDING = Pattern.compile("(ами|ями|ого|его|ому|ему|ой|ей|ий|ый|ая|яя|ое|ее|ые|ие|ов|ев|ам|ям|ах|ях|ом|ем|а|я|о|е|ы|и|у|ю|ь)$");

    /**
     * pid 0 marks a main section; any other pid is the id of the parent main section. pos orders
     * siblings, and ver is the version of the category's cache archive.
     */
    static class Cat { int id, pid, pos, ver; String icon, title; }
    /**
     * date is a yyyy-MM-dd string compared as text. search holds the normalized title, ingredient
     * names and tag-stripped text that the search action matches against. ingr holds maps built by
     * obj.
     */
    static class Recipe { int id, cat, views, complexity; double rating; String date, portions, time, title, text, search; List<Object> ingr = new ArrayList<>(); }
    /**
     * parent 0 marks a top-level comment. uid is the device id that the spam and duplicate checks
     * in addComment compare.
     */
    static class Comment { int id, recipe, parent, rating; boolean spam; String date, uid, name, text; }
    /**
     * An empty owner makes the room visible to and deletable by every uid.
     */
    static class Room { int id; String owner, theme; }
    static class Msg { int id, room; boolean read; String date, name, text; }

    /**
     * Insertion-ordered maps keep the seed file order, which is the order of getDishImgs, of
     * loadFeedbackRooms and of ties in children.
     */
    static final Map<Integer, Cat> cats = new LinkedHashMap<>();
    static final Map<Integer, Recipe> recipes = new LinkedHashMap<>();
    static final List<Comment> comments = new ArrayList<>();
    static final Map<Integer, Room> rooms = new LinkedHashMap<>();
    static final List<Msg> msgs = new ArrayList<>();
    /**
     * skus rows are code|name|dsc|price|price_type; changes rows are version|html.
     */
    static final List<String[]> skus = new ArrayList<>(), changes = new ArrayList<>();
    /** Generated images and cache archives, by request path. */
    static final Map<String, byte[]> files = new HashMap<>();
    static final Random random = new Random();
    /**
     * One counter serves all three kinds, so their ids never collide; load raises it past every
     * seeded id.
     */
    static int seq = 1;   // next id of a comment, room or message
    static String newest = "";  // date of the newest recipe; recipes within 14 days of it are "new"

    /**
     * Loads the seed data and renders every image and archive before the server starts, so files
     * is only read while requests are served.
     */
    public static void main(String[] args) throws Exception {
        // Lets AWT draw the placeholder images on a machine without a display.
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        // The -Ddata property wins; otherwise stubs/server/data is used when it exists, else
        // ./data relative to the working directory.
        Path dir = Path.of(System.getProperty("data", Files.isDirectory(Path.of("stubs/server/data")) ? "stubs/server/data" : "data"));
        load(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("host", "127.0.0.1")), port), 50);
        server.createContext("/", ex -> {
            // Each exchange is closed whatever happens. A handler that throws before sending
            // headers leaves the client with a closed connection and no response, and the stack
            // trace goes only to the console.
            try { handle(ex); } catch (Throwable t) { t.printStackTrace(); } finally { ex.close(); }
        });
        // Exchanges run concurrently, hence the lock around api in handle.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        long pid = ProcessHandle.current().pid();
        String pidFile = System.getProperty("pidfile");
        if (pidFile != null) {
            Files.writeString(Path.of(pidFile), pid + "\n");
            // Removes the pid file on a normal shutdown; a forced kill skips shutdown hooks and
            // leaves the file behind.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> Path.of(pidFile).toFile().delete()));
        }
        System.out.println("ServerStandIn pid=" + pid + " port=" + port + " data=" + dir.toAbsolutePath() + " version=" + version());
    }

    // --- seed data

    static List<String[]> rows(Path dir, String name) throws IOException {
        // Lines are stripped, and blank and #-comment lines are dropped. The split limit -1 keeps
        // trailing empty fields ("a|b|" gives three), and fields themselves are not stripped.
        return Files.readAllLines(dir.resolve(name), UTF_8).stream().map(String::strip)
                .filter(l -> !l.isEmpty() && !l.startsWith("#")).map(l -> l.split("\\|", -1)).collect(toList());
    }

    /**
     * Order matters: archives are built last because they copy the recipe and dish images that the
     * earlier loops put into files.
     */
    static void load(Path dir) throws IOException {
        for (String[] r : rows(dir, "categories.txt")) {
            Cat c = new Cat();
            // Column layout: id|pid|icon|pos|ver|title.
            c.id = num(r[0], 0); c.pid = num(r[1], 0); c.icon = r[2]; c.pos = num(r[3], 0); c.ver = num(r[4], 0); c.title = r[5];
            cats.put(c.id, c);
            image(dishImg(c, true), c.id, 391, 260);
            image(dishImg(c, false), c.id, 60, 60);
        }
        // Recipes take three rows each: a header, an ingredient line and the text. An incomplete
        // trailing group is ignored.
        List<String[]> rs = rows(dir, "recipes.txt");
        for (int i = 0; i + 2 < rs.size(); i += 3) {
            String[] h = rs.get(i);
            Recipe r = new Recipe();
            // Header layout: id|cat|date|rating|views|complexity|portions|time|title. The rating
            // goes through Double.parseDouble, not num, so a malformed rating aborts the load.
            r.id = num(h[0], 0); r.cat = num(h[1], 0); r.date = h[2]; r.rating = Double.parseDouble(h[3]); r.views = num(h[4], 0);
            r.complexity = num(h[5], 0); r.portions = h[6]; r.time = h[7]; r.title = h[8];
            // Rejoined because rows split every line on '|'; this restores the text's own pipes.
            r.text = String.join("|", rs.get(i + 2));
            StringBuilder names = new StringBuilder();
            // Ingredients are "name: quantity unit" separated by ';'. "Мука: 200 г" gives {Мука,
            // 200, г}, and "Соль" without a colon gives {Соль, "", ""}.
            for (String part : String.join("|", rs.get(i + 1)).split(";")) {
                String[] nv = part.split(":", 2);
                String[] qd = nv.length > 1 ? nv[1].strip().split(" ", 2) : new String[]{""};
                r.ingr.add(obj("ingr_title", nv[0].strip(), "quantity", qd[0], "ingr_dim", qd.length > 1 ? qd[1] : ""));
                names.append(nv[0]).append(' ');
            }
            r.search = norm(r.title + " " + names + " " + r.text.replaceAll("<[^>]*>", " "));
            recipes.put(r.id, r);
            // A plain string comparison is enough for yyyy-MM-dd dates.
            if (r.date.compareTo(newest) > 0) newest = r.date;
            image(recipeImg(r, true), r.id, 391, 260);
            image(recipeImg(r, false), r.id, 60, 60);
        }
        for (String[] r : rows(dir, "comments.txt")) {
            Comment c = new Comment();
            // Column layout: id|recipe|parent|date|uid|name|rating|spam|text; spam is "1" for
            // flagged.
            c.id = num(r[0], 0); c.recipe = num(r[1], 0); c.parent = num(r[2], 0); c.date = r[3]; c.uid = r[4]; c.name = r[5];
            c.rating = num(r[6], 0); c.spam = "1".equals(r[7]); c.text = r[8];
            comments.add(c);
            seq = Math.max(seq, c.id + 1);
        }
        for (String[] r : rows(dir, "feedback.txt")) {
            // A row starting with "room" is room|id|owner|theme. Any other row is a message:
            // x|id|room|date|name|read|text.
            if (r[0].equals("room")) {
                Room room = new Room();
                room.id = num(r[1], 0); room.owner = r[2]; room.theme = r[3];
                rooms.put(room.id, room);
                seq = Math.max(seq, room.id + 1);
            } else {
                Msg m = new Msg();
                m.id = num(r[1], 0); m.room = num(r[2], 0); m.date = r[3]; m.name = r[4]; m.read = "1".equals(r[5]); m.text = r[6];
                msgs.add(m);
                seq = Math.max(seq, m.id + 1);
            }
        }
        skus.addAll(rows(dir, "skus.txt"));
        changes.addAll(rows(dir, "changelog.txt"));
        // Only subcategories get an archive, so only they can be served from the cache.
        for (Cat c : cats.values()) if (c.pid != 0) files.put(archivePath(c), archive(c));
    }

    /** A placeholder JPEG: a plate on a background whose colour follows the id. */
    static void image(String path, int id, int w, int h) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        // Keeping the fractional part of id times this constant spreads neighbouring ids around
        // the hue circle: id 1 gives hue 0.618, id 2 gives 0.236. A recipe and a category with the
        // same id get the same colours.
        float hue = (id * 0.618034f) % 1;
        g.setColor(Color.getHSBColor(hue, 0.45f, 0.85f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(hue, 0.15f, 0.97f));
        // The oval is centred. For a 60x60 thumbnail it sits at (10,7) and is 40 wide and 45 high.
        g.fillOval(w / 6, h / 8, w * 2 / 3, h * 3 / 4);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "jpg", out);
        files.put(path, out.toByteArray());
    }

    static String recipeImg(Recipe r, boolean big) {
        // Recipe 7 gives /i/recipes/7/391_0/rec_7.jpg for the big image and
        // /i/recipes/7/60_60/rec_7.jpg for the thumbnail.
        return "/i/recipes/" + r.id + (big ? "/391_0/" : "/60_60/") + "rec_" + r.id + ".jpg";
    }

    /** Category image names are 12 characters long, as CategoryItem.java:97 expects (ids below 1000). */
    static String dishImg(Cat c, boolean big) {
        // %03d pads to three digits: id 5 gives dish_005.jpg, but id 1000 gives the 13-character
        // dish_1000.jpg.
        return "/i/dishes/" + c.id + (big ? "/391_0/" : "/60_60/") + String.format("dish_%03d.jpg", c.id);
    }

    /**
     * The version is part of the name, so raising ver yields a new path: category 21 at ver 3
     * gives /cache/21_v3.lgc.
     */
    static String archivePath(Cat c) { return "/cache/" + c.id + "_v" + c.ver + ".lgc"; }

    /** A cache archive in the layout recipe/cache/CacheController.java unpacks (entry names start with "/"). */
    static byte[] archive(Cat c) throws IOException {
        // For each recipe the archive holds an rconf JSON and both images, then the category's two
        // images, and last a manifest listing every earlier entry with the version. The rconf is
        // built at startup, so its views, comment count and isNew are those at load time.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<String> list = new ArrayList<>();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Recipe r : inCat(c.id).collect(toList())) {
                entry(zip, list, "/rconf/" + r.id + ".rconf", json(obj("content", List.of(recipeJson(r)))).getBytes(UTF_8));
                for (String p : List.of(recipeImg(r, true), recipeImg(r, false))) entry(zip, list, p, files.get(p));
            }
            for (String p : List.of(dishImg(c, true), dishImg(c, false))) entry(zip, list, p, files.get(p));
            // The manifest gets a null list, so it does not list itself.
            entry(zip, null, "/manifest.list", json(obj("ver", c.ver, "list", list)).getBytes(UTF_8));
        }
        return out.toByteArray();
    }

    static void entry(ZipOutputStream zip, List<String> list, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        // A fixed entry time, so the archive contents do not depend on when the server started.
        e.setTime(1388534400000L);
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
        if (list != null) list.add(name);
    }

    // --- HTTP

    static void handle(HttpExchange ex) throws IOException {
        // Routing order: API, version file, changelog, generated files, then /r<id> recipe pages;
        // anything else is a 404.
        String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
        Map<String, String> p = params(query);
        // Form-encoded body values overwrite query values with the same name.
        if ("POST".equals(ex.getRequestMethod())) p.putAll(params(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
        int status = 200;
        String type = HTML;
        byte[] body;
        Matcher m;
        // A prefix match, so anything appended after api.php still reaches the API.
        if (path.startsWith("/get/api_v2/api.php")) {
            Object answer;
            synchronized (ServerStandIn.class) { answer = api(p.getOrDefault("action", ""), p); }
            body = json(answer).getBytes(UTF_8);
        } else if (path.matches("/downloads/app/app_version(_debug)?\\.txt")) {
            type = TEXT;
            if ("PUT".equals(ex.getRequestMethod())) System.setProperty("version", p.get("version")); // a new release is published
            // The version name puts a dot between digits: 239 gives "2.3.9".
            body = ("version_code=" + version() + ";version_name=" + version().chars().mapToObj(c -> "" + (char) c).collect(Collectors.joining(".")) + ";").getBytes(UTF_8);
        } else if (path.matches("/downloads/app/app_diff(_debug)?\\.txt")) {
            // Lists only changelog entries up to the current version, newest first, with the
            // version dotted digit by digit as above. The content type stays HTML.
            body = changes.stream().filter(c -> num(c[0], 0) <= num(version(), 0)).sorted(Comparator.comparing((String[] c) -> num(c[0], 0)).reversed())
                    .map(c -> "<b>Версия " + String.join(".", c[0].split("")) + "</b><br>" + c[1] + "<br><br>").collect(Collectors.joining()).getBytes(UTF_8);
        } else if (files.containsKey(path)) {
            body = files.get(path);
            type = path.endsWith(".lgc") ? "application/zip" : "image/jpeg";
        } else if ((m = Pattern.compile("/r(\\d+)").matcher(path)).matches() && recipes.containsKey(num(m.group(1), 0))) {
            body = recipePage(recipes.get(num(m.group(1), 0))).getBytes(UTF_8);
        } else {
            status = 404;
            body = ("Не найдено: " + path).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of 0, as for an empty changelog, makes HttpServer send a chunked body, which
        // closing the exchange ends empty.
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        System.out.println(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " -> " + status + " " + body.length);
    }

    /**
     * Integer.getInteger gives 239 when the property is unset or not an integer, so a non-numeric
     * PUT value reads back as 239.
     */
    static String version() { return String.valueOf(Integer.getInteger("version", 239)); }

    static Map<String, String> params(String raw) {
        Map<String, String> p = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs without '=' or with an empty name are dropped, and a repeated name keeps its
            // last value: "a=1&b&a=2" gives {a=2}.
            if (eq > 0) p.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return p;
    }

    static String decode(String s) {
        // '+' becomes a space; a malformed %-escape leaves the text as it was instead of failing
        // the request.
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    static int num(String s, int fallback) {
        // Decimal strings are rounded ("2.6" gives 3). Null, blank and non-numeric input give the
        // fallback.
        try { return s == null ? fallback : (int) Math.round(Double.parseDouble(s.strip())); } catch (NumberFormatException e) { return fallback; }
    }

    static List<Integer> ints(String s) {
        List<Integer> out = new ArrayList<>();
        // Every signed integer in order, whatever the separators: "[3, -4,x7]" gives [3, -4, 7],
        // and null gives an empty list.
        Matcher m = Pattern.compile("-?\\d+").matcher(s == null ? "" : s);
        while (m.find()) out.add(Integer.parseInt(m.group()));
        return out;
    }

    /**
     * Lower-cases in the Russian locale and folds ё into е, so both spellings match in search.
     */
    static String norm(String s) { return s.toLowerCase(RU).replace('ё', 'е'); }

    static String now() { return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")); }

    // --- JSON

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Maps become objects and collections become arrays. Strings are escaped; anything else prints
     * through String.valueOf, so numbers and booleans appear bare and null as null.
     */
    static String json(Object o) {
        if (o instanceof Map<?, ?> m)
            return m.entrySet().stream().map(e -> json(String.valueOf(e.getKey())) + ":" + json(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c) return c.stream().map(ServerStandIn::json).collect(Collectors.joining(",", "[", "]"));
        if (!(o instanceof String s)) return String.valueOf(o);
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch == '\n') b.append("\\n");
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    /** The {message, code, action} answer that ServerResponseCodes.checkServerCode reads. */
    static Map<String, Object> reply(String code, String action, String message) {
        return obj("message", message, "code", code, "action", action);
    }

    // --- model helpers

    static Stream<Cat> children(int pid) {
        // Siblings are ordered by pos. The sort is stable, so equal pos values keep the seed
        // order.
        return cats.values().stream().filter(c -> c.pid == pid).sorted(Comparator.comparingInt((Cat c) -> c.pos));
    }

    static Stream<Recipe> inCat(int cat) {
        // A recipe belongs to its own category and also to that category's parent, so a main
        // section lists all its subsections' recipes. The cat != 0 guard stops id 0 from matching
        // recipes filed directly under a main section.
        return recipes.values().stream().filter(r -> r.cat == cat || cats.containsKey(r.cat) && cats.get(r.cat).pid == cat && cat != 0);
    }

    /**
     * Measured from the newest seeded recipe, not from today. If that recipe is dated day D,
     * recipes from D−13 to D are new and D−14 is not.
     */
    static boolean isNew(Recipe r) { return r.date.compareTo(LocalDate.parse(newest).minusDays(14).toString()) > 0; }

    /**
     * The free main section and all of its subsections.
     */
    static boolean free(Cat c) { return c.pid == FREE_SECTION || c.id == FREE_SECTION; }

    /**
     * Ordered as the app's sort and sortway parameters ask, in the sense its sort dialog labels them
     * (BaseFuncExtended.showSortDialog): ASC lists by name А-Я, the best and the freshest first; DESC the reverse.
     */
    static List<Recipe> sorted(Stream<Recipe> s, Map<String, String> p) {
        String sort = p.getOrDefault("sort", "by_date");
        // Unknown sort values fall back to by_date. Rating and date run best and newest first;
        // ties are broken by ascending id. DESC reverses the whole comparator, tie-break included.
        Comparator<Recipe> c = sort.equals("by_name") ? Comparator.comparing((Recipe r) -> r.title, COLLATOR)
                : sort.equals("by_rating") ? Comparator.comparingDouble((Recipe r) -> -r.rating) : Comparator.comparing((Recipe r) -> r.date, Comparator.reverseOrder());
        c = c.thenComparingInt(r -> r.id);
        return s.sorted(p.getOrDefault("sortway", "ASC").equalsIgnoreCase("DESC") ? c.reversed() : c).collect(toList());
    }

    /** Rows from "from" on, at most "count" of them (the app's "to" is a count). */
    static <T, R> List<R> slice(List<T> list, String from, String count, int fallback, Function<T, R> f) {
        // from is clamped to the list and a negative count gives nothing. With 25 rows, from=20
        // and to=10 give rows 20 to 24; a from past the end gives an empty list.
        int a = Math.min(Math.max(num(from, 0), 0), list.size()), n = Math.max(num(count, fallback), 0);
        return list.subList(a, Math.min(list.size(), a + n)).stream().map(f).collect(toList());
    }

    static Map<String, Object> catItem(Cat c, Map<String, String> p) {
        // A main section is new when any recipe in any of its subsections is new; a subsection
        // when any of its recipes is.
        boolean hasNew = c.pid == 0 ? children(c.id).anyMatch(s -> inCat(s.id).anyMatch(ServerStandIn::isNew)) : inCat(c.id).anyMatch(ServerStandIn::isNew);
        // eco=0 sends an empty img_big; any other eco value, or none, sends the big image path.
        return obj("id", c.id, "handler", c.pid == 0 ? "getPage_lvl1" : "getPage_lvl2", "title", c.title, "img", dishImg(c, false),
                "img_big", "0".equals(p.get("eco")) ? "" : dishImg(c, true), "pid", c.pid, "isNew", hasNew ? 1 : 0);
    }

    static Map<String, Object> recipeItem(Recipe r, Map<String, String> p) {
        return obj("id", r.id, "handler", "recipe_getRecipe", "title", r.title, "img", recipeImg(r, false),
                "img_big", "0".equals(p.get("eco")) ? "" : recipeImg(r, true), "pid", r.cat, "isNew", isNew(r) ? 1 : 0);
    }

    static Map<String, Object> recipeJson(Recipe r) {
        // comments_cnt counts every comment on the recipe, spam-flagged ones included.
        return obj("id", r.id, "dish_type", r.cat, "title", r.title, "data", r.text, "ingredients", r.ingr, "portions", r.portions,
                "time", r.time, "complexity", r.complexity, "comments_cnt", comments.stream().filter(c -> c.recipe == r.id).count(),
                "isNew", isNew(r) ? 1 : 0, "views", r.views, "rating", r.rating, "date", r.date,
                "img_big", recipeImg(r, true), "img", recipeImg(r, false), "handler", "page_getRecipe");
    }

    static Map<String, Object> page(String title, int pid, List<?> all, List<?> rows) {
        // count is the size of the whole list, while content may be only one slice of it.
        return obj("conf", List.of(obj("level", title, "pid", pid, "count", all.size())), "content", rows);
    }

    static Map<String, Object> commentJson(Comment c) {
        Comment parent = comment(c.parent);
        // answer_name is the parent's name, empty when the parent is missing; isAnswer carries the
        // parent id, 0 for a top-level comment.
        return obj("id", c.id, "tdate", c.date, "name", c.name, "text", c.text, "isSpam", c.spam ? 1 : 0,
                "answer_name", parent == null ? "" : parent.name, "isAnswer", c.parent, "rating", c.rating);
    }

    /**
     * Linear search; gives null when no comment has the id.
     */
    static Comment comment(int id) { return comments.stream().filter(c -> c.id == id).findFirst().orElse(null); }

    static List<Msg> messages(int room) {
        // Newest first by id.
        return msgs.stream().filter(m -> m.room == room).sorted(Comparator.comparingInt((Msg m) -> m.id).reversed()).collect(toList());
    }

    /** Messages as the app reads them; the ones handed out count as read from then on. */
    static Map<String, Object> messagesJson(List<Msg> list) {
        List<Object> out = new ArrayList<>();
        for (Msg m : list) {
            out.add(obj("id", m.id, "is_read", m.read ? 1 : 0, "post", m.text, "name", m.name, "tdate", m.date));
            // This marking runs under the api lock, and it lowers the u_cnt that loadFeedbackRooms
            // reports.
            m.read = true;
        }
        return obj("messages", out);
    }

    static Msg addMessage(int room, String name, String text, boolean read) {
        Msg m = new Msg();
        // Takes the next shared id and stamps the current local time.
        m.id = seq++; m.room = room; m.date = now(); m.name = name; m.text = text; m.read = read;
        msgs.add(m);
        return m;
    }

    static Map<String, Object> cacheRow(Cat c) {
        // Called only for subcategories, the only categories with an archive in files.
        return obj("cat_id", c.id, "name", c.title, "file_size", files.get(archivePath(c)).length, "ver", c.ver, "free", free(c) ? 1 : 0);
    }

    /** Cache paths for the asked categories, or the refusal the app shows. */
    static Object cacheLinks(String action, List<Integer> ids, Map<String, String> p) {
        String sku = p.getOrDefault("SKU", "");
        // Counts as paid when the SKU is a cache SKU, the signature is non-empty and the original
        // text contains the SKU; nothing else is checked.
        boolean paid = CACHE_SKUS.contains(sku) && !p.getOrDefault("signature", "").isEmpty() && p.getOrDefault("original", "").contains(sku);
        // The free limit is checked before any id. The first unknown id, main-section id or, for
        // an unpaid request, non-free section ends the whole request with its refusal.
        if (!paid && ids.size() > 5) return reply("401", "silent_error", "Превышен лимит свободной версии: не более 5 разделов");
        List<String> links = new ArrayList<>();
        for (int id : ids) {
            Cat c = cats.get(id);
            if (c == null || c.pid == 0) return reply("206", action, "Раздел " + id + " не найден");
            if (!paid && !free(c)) return reply("401", "silent_error", "Раздел «" + c.title + "» доступен только в полной версии");
            links.add(archivePath(c));
        }
        return links;
    }

    /** Why a feedback message is refused, or null. */
    static String bad(String name, String text) {
        // Checked in order: a name under two characters, then text that is empty or longer than
        // 2000 characters. Lengths count UTF-16 units.
        return name.length() < 2 ? "Указанное имя слишком короткое" : text.isEmpty() || text.length() > 2000 ? "Сообщение должно содержать от 1 до 2000 символов" : null;
    }

    static String recipePage(Recipe r) {
        // Title, ingredients and text go into the page as stored, so HTML tags in the text render
        // as markup.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + r.title + "</title></head><body><h1>" + r.title
                + "</h1><img src=\"" + recipeImg(r, true) + "\"><ul>" + r.ingr.stream().map(i -> {
                    Map<?, ?> m = (Map<?, ?>) i;
                    return "<li>" + m.get("ingr_title") + ": " + m.get("quantity") + " " + m.get("ingr_dim") + "</li>";
                }).collect(Collectors.joining()) + "</ul><p>" + r.text + "</p></body></html>";
    }

    // --- actions

    static Object api(String action, Map<String, String> p) {
        // The shared parameters are read once. pid means a category, recipe, comment or room id
        // depending on the action; name and text are stripped.
        String uid = p.getOrDefault("uid", ""), name = p.getOrDefault("userName", "").strip(), text = p.getOrDefault("commentText", "").strip();
        int pid = num(p.get("pid"), 0);
        Cat cat = cats.get(pid);
        Recipe recipe = recipes.get(pid);
        switch (action) {
            case "Main": {
                List<Cat> mains = children(0).collect(toList());
                return page("Рецепты", 0, mains, mains.stream().map(c -> catItem(c, p)).collect(toList()));
            }
            case "lvl1": {
                // Only main sections have an lvl1 page.
                if (cat == null || cat.pid != 0) return reply("404", action, "Раздел не найден");
                List<Cat> subs = children(pid).collect(toList());
                return page(cat.title, pid, subs, subs.stream().map(c -> catItem(c, p)).collect(toList()));
            }
            case "lvl2": {
                if (cat == null) return reply("404", action, "Раздел не найден");
                // Any category works, a main section included, in which case inCat lists all its
                // subsections' recipes. The default page is 10 rows.
                List<Recipe> all = sorted(inCat(pid), p);
                return page(cat.title, pid, all, slice(all, p.get("from"), p.get("to"), 10, r -> recipeItem(r, p)));
            }
            case "search": {
                String value = p.getOrDefault("value", "").strip();
                List<String> words = new ArrayList<>();
                for (String w : norm(value).split("[^\\p{L}\\p{N}]+"))
                    if (w.length() > 1) words.add(ENDING.matcher(w).replaceFirst("").length() >= 3 ? ENDING.matcher(w).replaceFirst("") : w);
                // Every word must occur as a substring of a recipe's search text; an empty word
                // list matches nothing.
                List<Recipe> all = sorted(recipes.values().stream().filter(r -> !words.isEmpty() && words.stream().allMatch(r.search::contains)), p);
                return page("Поиск: " + value, 0, all, slice(all, p.get("from"), p.get("to"), 10, r -> recipeItem(r, p)));
            }
            case "getRecipe": {
                if (recipe == null) return reply("404", action, "Рецепт не найден");
                // The neighbour list comes from catId when it contains this recipe, otherwise from
                // the recipe's own category, in the requested sort. notThis is the recipe's index
                // in that list.
                List<Recipe> all = sorted(inCat(num(p.get("catId"), recipe.cat)), p);
                if (!all.contains(recipe)) all = sorted(inCat(recipe.cat), p);
                // Counts a view on every call.
                recipe.views++;
                List<Object> ids = all.stream().map(r -> obj("id", r.id)).collect(toList());
                return obj("conf", List.of(obj("allRecipes", ids, "notThis", all.indexOf(recipe), "level", recipe.title)), "content", List.of(recipeJson(recipe)));
            }
            case "getDishImg":
                return cat == null ? List.of() : List.of(obj("bigImg", dishImg(cat, true), "thumb", dishImg(cat, false)));
            case "getDishImgs":
                return cats.values().stream().map(c -> obj("id", c.id, "bigImg", dishImg(c, true), "thumb", dishImg(c, false))).collect(toList());
            case "getComments": {
                // Newest first, five per page by default; spam-flagged comments are included with
                // isSpam set.
                List<Comment> list = comments.stream().filter(c -> c.recipe == pid).sorted(Comparator.comparingInt((Comment c) -> c.id).reversed()).collect(toList());
                return obj("comments", slice(list, p.get("commentsFrom"), p.get("commentsTo"), 5, ServerStandIn::commentJson));
            }
            case "getAnswer": {
                Comment c = comment(pid);
                return obj("comments", c == null ? List.of() : List.of(commentJson(c)));
            }
            case "addComment": {
                if (recipe == null) return reply("206", action, "Рецепт не найден");
                if (name.length() < 2) return reply("206", action, "Указанное имя слишком короткое");
                if (text.length() < 5 || text.length() > 2000) return reply("206", action, "Комментарий должен содержать от 5 до 2000 символов");
                // A uid with three or more spam-flagged comments can post no more. An empty uid
                // skips this check but not the duplicate check below.
                if (!uid.isEmpty() && comments.stream().filter(c -> c.spam && c.uid.equals(uid)).count() >= 3)
                    return reply("503", action, "Комментарии с этого устройства отмечены как спам");
                if (comments.stream().anyMatch(c -> c.recipe == pid && c.uid.equals(uid) && c.text.equals(text)))
                    return reply("206", action, "Такой комментарий уже добавлен");
                Comment parent = comment(num(p.get("isAnswer"), 0)), c = new Comment();
                // A parent is kept only when it is a comment on the same recipe; otherwise the new
                // comment is top-level.
                c.id = seq++; c.recipe = pid; c.parent = parent != null && parent.recipe == pid ? parent.id : 0; c.date = now();
                // The rating is clamped to 0..5: "7" gives 5, "-1" gives 0, and a missing value
                // gives 0.
                c.uid = uid; c.name = name; c.text = text; c.rating = Math.min(5, Math.max(0, num(p.get("value"), 0)));
                comments.add(c);
                return reply("200", action, "Ваш комментарий успешно добавлен");
            }
            case "commentSpamControl": {
                Comment c = comment(pid);
                if (c == null) return reply("206", action, "Комментарий не найден");
                // Only "1" sets the flag; anything else clears it, and clearing answers 206.
                c.spam = "1".equals(p.get("isSpam"));
                return c.spam ? reply("200", action, "Комментарий помечен как спам") : reply("206", action, "Отметка «спам» снята");
            }
            case "loadFeedbackRooms": {
                List<Object> list = new ArrayList<>();
                for (Room r : rooms.values())
                    if (r.owner.isEmpty() || r.owner.equals(uid)) {
                        List<Msg> ms = messages(r.id);
                        list.add(0, obj("id", r.id, "u_cnt", ms.stream().filter(m -> !m.read).count(), "m_cnt", ms.size(), "theme", r.theme));
                    }
                return obj("rooms", list);
            }
            case "addRoom": {
                String theme = p.getOrDefault("theme", "").strip();
                if (theme.length() < 2) return reply("206", action, "Не указана тема сообщения");
                if (bad(name, text) != null) return reply("206", action, bad(name, text));
                Room r = new Room();
                // The room and its two messages take consecutive shared ids n, n+1 and n+2.
                r.id = seq++; r.owner = uid; r.theme = theme;
                rooms.put(r.id, r);
                // The user's message is stored read and the automatic reply unread, so a new room
                // shows one unread message.
                addMessage(r.id, name, text, true);
                addMessage(r.id, "Служба поддержки", "Здравствуйте, " + name + "! Обращение №" + r.id + " «" + theme + "» получено, мы ответим здесь.", false);
                return reply("200", action, "Обращение №" + r.id + " создано");
            }
            case "delRoom": {
                Room r = rooms.get(pid);
                boolean ok = r != null && (r.owner.isEmpty() || r.owner.equals(uid));
                // Only an owner or anyone for a shared room may delete it, and its messages go
                // with it; the answer is 1 or 0.
                if (ok) { rooms.remove(pid); msgs.removeIf(m -> m.room == pid); }
                return obj("response", ok ? 1 : 0);
            }
            case "loadRoomsMessages":
                // Newest first, ten per page by default; the returned messages become read.
                return messagesJson(slice(messages(pid), p.get("from"), p.get("to"), 10, m -> m));
            case "refreshRoomMessages": {
                int lastId = num(p.get("lastId"), 0);
                // Every message newer than lastId, newest first and without a page limit. A
                // missing lastId gives 0, and so all messages.
                return messagesJson(messages(pid).stream().filter(m -> m.id > lastId).collect(toList()));
            }
            case "addRoomMessage": {
                if (!rooms.containsKey(pid)) return reply("206", action, "Обращение не найдено");
                if (bad(name, text) != null) return reply("206", action, bad(name, text));
                addMessage(pid, name, text, true);
                return reply("200", action, "Сообщение отправлено");
            }
            case "getCacheList": {
                Map<String, Object> sub = new LinkedHashMap<>();
                // sub maps each main section id, as a string, to rows for its subcategories;
                // c_data lists every subcategory flat.
                children(0).forEach(m -> sub.put("" + m.id, children(m.id).map(ServerStandIn::cacheRow).collect(toList())));
                return obj("content", children(0).map(m -> obj("id", m.id, "title", m.title)).collect(toList()), "sub", sub,
                        "c_data", cats.values().stream().filter(c -> c.pid != 0).map(ServerStandIn::cacheRow).collect(toList()));
            }
            case "giveMeCache":
                return cacheLinks(action, ints(p.get("links")), p);
            case "updateMyCache": {
                // One path per asked category, in the asked order (CacheController.java:1143), when any of them is outdated.
                List<Integer> ids = ints(p.get("links")), vers = ints(p.get("versions"));
                // Versions pair with links by position, so the two lists must have the same
                // length.
                if (ids.size() != vers.size()) return reply("206", action, "Списки links и versions различаются по длине");
                // Access is checked before versions, so a refused request gets its refusal even
                // when nothing is outdated.
                Object links = cacheLinks(action, ids, p);
                boolean outdated = false;
                for (int i = 0; i < ids.size(); i++) outdated |= cats.containsKey(ids.get(i)) && cats.get(ids.get(i)).ver > vers.get(i);
                // An up-to-date request gets an empty list. If ids [21, 22] come with versions [3,
                // 1] while the server holds 3 and 2, both paths are returned. Unknown ids never
                // count as outdated.
                return links instanceof List && !outdated ? List.of() : links;
            }
            case "getSKUList": {
                List<Object> list = new ArrayList<>();
                // Ids are 1-based in row order. A malformed price throws here, and the client gets
                // no answer.
                for (String[] s : skus) list.add(obj("id", list.size() + 1, "code", s[0], "name", s[1], "dsc", s[2], "price", Double.parseDouble(s[3]), "price_type", s[4]));
                return list;
            }
            case "restoreImages": {
                // requstImages = {"recipes":"[1, 2]","categories":"[3, 4]"} (ImagesDisappearanceDetector.java:200)
                String asked = p.getOrDefault("requstImages", "");
                Map<String, Object> out = new LinkedHashMap<>();
                for (String kind : List.of("recipes", "categories")) {
                    // Finds the bracketed list after each key, quoted or not. Unknown ids are
                    // skipped, and keys run item_0, item_1 and so on, recipes before categories.
                    Matcher m = Pattern.compile("\"" + kind + "\"\\s*:\\s*\"?\\[([^\\]]*)\\]").matcher(asked);
                    for (int id : m.find() ? ints(m.group(1)) : List.<Integer>of()) {
                        Recipe r = kind.equals("recipes") ? recipes.get(id) : null;
                        Cat c = kind.equals("categories") ? cats.get(id) : null;
                        if (r != null || c != null)
                            out.put("item_" + out.size(), obj("id", id, "type", c != null ? "d" : "r",
                                    "img", c != null ? List.of(dishImg(c, true), dishImg(c, false)) : List.of(recipeImg(r, true), recipeImg(r, false))));
                    }
                }
                return out;
            }
            case "getWidgetsData": {
                int lastId = num(p.get("lastId"), -1);
                // Empty parameters give the default order, newest first.
                List<Recipe> all = sorted(recipes.values().stream(), Map.of());
                Recipe r;
                if ("random".equals(p.get("type"))) {
                    List<Recipe> others = all.stream().filter(x -> x.id != lastId).collect(toList());
                    r = others.get(random.nextInt(others.size()));
                } else {
                    // An unknown or missing lastId gives indexOf −1 and so the newest recipe;
                    // after the oldest recipe the index wraps back to the newest.
                    r = all.get((all.indexOf(recipes.get(lastId)) + 1) % all.size());  // newest first, then the next older one
                }
                return obj("content", List.of(obj("id", r.id, "catId", r.cat, "title", r.title, "img_big", recipeImg(r, true), "img", recipeImg(r, false))));
            }
            default:
                // Unknown actions answer with a 404-coded reply inside an HTTP 200 response.
                return reply("404", action, "Неизвестное действие: " + action);
        }
    }
}
