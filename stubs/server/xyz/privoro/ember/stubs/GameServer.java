// Stand-in for the game's server, which can't be had here: one HTTPS server for game-server.example,
// game.example, gameserver.example and mapgame.example (stubs/hosts points them at this machine).
// Every reply is computed from the request and the world held in memory, loaded from a world file
// (stubs/world.json unless another is named). Nothing is saved. Only the rules the replies need.
package xyz.privoro.ember.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {

    public static class Player {
        String device, username, faction, upgrades = "", gens = "", redeemedDay = "";
        int energy, lifetime, level = 1, unconfirmed, emps, deltas, flares, augs, invites;
        boolean superuser;
    }

    public static class Generator {
        String id, submitter, faction, owner, upgraded = "none";
        double lat, lng;
        int firerate = 20, energy, energyprod = 1, accuracy = 20, damage = 2, capacitors = 5, capacitorsmax = 5, field = 15;
        long submitted, lastfired, emp, delta, flares, augs;
    }

    /** Tiers of each upgrade, and the energy that the step from each tier costs. */
    static final Map<String, int[][]> TIERS = new HashMap<>();
    static {
        TIERS.put("energygain", new int[][]{{1, 5, 10, 15, 25, 50, 75, 100, 250, 500, 1000}, {1, 10, 25, 100, 500, 1000, 2500, 5000, 10000, 25000}});
        TIERS.put("capacitors", new int[][]{{5, 10, 20, 50, 100, 500, 1000, 1500}, {1, 10, 25, 100, 250, 2500, 10000}});
        TIERS.put("firerate", new int[][]{{20, 18, 16, 12, 10}, {5, 50, 500, 5000}});
        TIERS.put("accuracy", new int[][]{{20, 25, 30, 40, 50, 55, 60, 65, 75}, {1, 5, 25, 50, 250, 500, 1000, 2500}});
        TIERS.put("damage", new int[][]{{2, 5, 10, 15, 20, 25, 30, 40, 50, 100}, {1, 5, 10, 50, 100, 250, 1000, 5000, 25000}});
        TIERS.put("field", new int[][]{{15, 25, 50, 75, 100, 150}, {5, 50, 100, 500, 10000}});
    }
    static final int[] LEVELS = {25, 150, 500, 1000, 2000, 5000, 10000, 25000, 50000, 100000, 250000, 500000, 1000000};

    final Map<String, String> sessions = new HashMap<>();
    final Map<String, Player> players = new LinkedHashMap<>();
    final Map<String, Generator> generators = new LinkedHashMap<>();
    final List<String> inviteCodes = new ArrayList<>();
    final List<JSONObject> messages = new ArrayList<>();
    final List<JSONObject> reports = new ArrayList<>();
    final Random random;
    final String news;
    int nextGenerator = 1;
    private HttpsServer server;

    public GameServer(String worldFile) throws Exception {
        JSONObject world = new JSONObject(new String(Files.readAllBytes(Paths.get(worldFile)), StandardCharsets.UTF_8));
        random = new Random(world.getLong("seed"));
        news = world.getString("news");
        JSONArray codes = world.getJSONArray("invitecodes");
        for (int i = 0; i < codes.length(); i++) inviteCodes.add(codes.getString(i));
        JSONArray ps = world.getJSONArray("players");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject o = ps.getJSONObject(i);
            Player p = new Player();
            p.device = o.getString("device");
            p.username = o.getString("username");
            p.faction = o.getString("faction");
            p.energy = o.optInt("energy");
            p.lifetime = o.optInt("lifetimeenergy");
            p.level = o.optInt("level", 1);
            p.emps = o.optInt("emps");
            p.deltas = o.optInt("deltas");
            p.flares = o.optInt("flares");
            p.augs = o.optInt("augs");
            p.invites = o.optInt("invites");
            p.unconfirmed = o.optInt("unconfirmedgens");
            p.superuser = o.optBoolean("superuser");
            players.put(p.device, p);
        }
        JSONArray gs = world.getJSONArray("generators");
        for (int i = 0; i < gs.length(); i++) {
            JSONObject o = gs.getJSONObject(i);
            Generator g = newGenerator(o.getString("owner"), o.getString("faction"), o.getDouble("lat"), o.getDouble("long"));
            g.energy = o.optInt("energy");
            g.capacitors = o.optInt("capacitors", g.capacitors);
            g.capacitorsmax = Math.max(g.capacitors, o.optInt("capacitorsmax", g.capacitorsmax));
            g.field = o.optInt("field", g.field);
            g.accuracy = o.optInt("accuracy", g.accuracy);
            g.damage = o.optInt("damage", g.damage);
            g.firerate = o.optInt("firerate", g.firerate);
            g.upgraded = o.optString("upgraded", g.upgraded);
            // Effects are given as minutes before the world is loaded.
            JSONObject ago = o.optJSONObject("effectsminutesago");
            long now = System.currentTimeMillis();
            if (ago != null) {
                if (ago.has("emp")) g.emp = now - ago.getLong("emp") * 60000;
                if (ago.has("delta")) g.delta = now - ago.getLong("delta") * 60000;
                if (ago.has("flares")) g.flares = now - ago.getLong("flares") * 60000;
                if (ago.has("augs")) g.augs = now - ago.getLong("augs") * 60000;
            }
        }
        JSONArray ms = world.optJSONArray("messages");
        for (int i = 0; ms != null && i < ms.length(); i++) {
            JSONObject m = ms.getJSONObject(i);
            long at = System.currentTimeMillis() - m.getLong("minutesago") * 60000;
            messages.add(new JSONObject().put("user", m.getString("user")).put("faction", m.getString("faction"))
                    .put("msg", m.getString("msg")).put("msgts", time(at)).put("lat", m.getDouble("lat")).put("long", m.getDouble("long")));
        }
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    public void start(String keyStore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    Generator newGenerator(String owner, String faction, double lat, double lng) {
        Generator g = new Generator();
        g.id = "gen" + nextGenerator++;
        g.submitter = owner;
        g.owner = owner;
        g.faction = faction;
        g.lat = lat;
        g.lng = lng;
        g.submitted = System.currentTimeMillis();
        generators.put(g.id, g);
        return g;
    }

    static String time(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static long parseTime(String s) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.parse(s).getTime();
    }

    static int metres(double lat1, double lng1, double lat2, double lng2) {
        double dlat = Math.toRadians(lat2 - lat1), dlng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dlat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dlng / 2), 2);
        return (int) (6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    static String today() {
        return time(System.currentTimeMillis()).substring(0, 10);
    }

    JSONObject generatorJson(Generator g) throws JSONException {
        return new JSONObject().put("genid", g.id).put("gensubmitter", g.submitter).put("gensubmitdate", time(g.submitted))
                .put("genfaction", g.faction).put("genowner", g.owner).put("genlat", g.lat).put("genlong", g.lng)
                .put("genfirerate", g.firerate).put("genlastfired", time(g.lastfired)).put("genenergy", g.energy)
                .put("genenergyprod", g.energyprod).put("genaccuracy", g.accuracy).put("gendamage", g.damage)
                .put("gencapacitors", g.capacitors).put("gencapacitorsmax", g.capacitorsmax).put("genfield", g.field)
                .put("geneffectemp", time(g.emp)).put("geneffectdelta", time(g.delta))
                .put("geneffectflares", time(g.flares)).put("geneffectaugs", time(g.augs));
    }

    static Map<String, String> form(HttpExchange ex) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(body);
        Map<String, String> form = new HashMap<>();
        for (String pair : body.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    void handle(HttpExchange ex) {
        try {
            Map<String, String> form = form(ex);
            JSONObject reply;
            synchronized (this) {
                reply = reply(ex.getRequestURI().getPath(), form);
            }
            byte[] out = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(reply == null ? 403 : 200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    static JSONObject one(String key, JSONObject entry) throws JSONException {
        return new JSONObject().put(key, new JSONArray().put(entry));
    }

    static JSONObject valid(String key, boolean valid) throws JSONException {
        return one(key, new JSONObject().put("valid", valid));
    }

    /** The reply to one call, or null for a call without a known session. */
    JSONObject reply(String path, Map<String, String> f) throws Exception {
        if (path.equals("/login.php")) {
            String key = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            sessions.put(key, f.get("device"));
            Player p = players.get(f.get("device"));
            JSONObject login = new JSONObject().put("sessionkey", key).put("registered", p != null);
            if (p != null) {
                login.put("username", p.username).put("userenergy", p.energy).put("userlifetimeenergy", p.lifetime)
                        .put("userlevel", p.level).put("userupgrades", p.upgrades).put("userunconfirmedgens", p.unconfirmed)
                        .put("usergens", p.gens).put("userxemps", p.emps).put("userxdeltas", p.deltas)
                        .put("userxflares", p.flares).put("userxaugs", p.augs).put("userinvites", p.invites)
                        .put("userfaction", p.faction).put("userredeemedordnance", p.redeemedDay.equals(today()))
                        .put("superuser", p.superuser);
            }
            return one("LOGIN", login);
        }
        if (path.equals("/satnet/load.php")) {
            double latsw = Double.parseDouble(f.get("latsw")), longsw = Double.parseDouble(f.get("longsw"));
            double latne = Double.parseDouble(f.get("latne")), longne = Double.parseDouble(f.get("longne"));
            JSONArray markers = new JSONArray();
            for (Generator g : generators.values()) {
                if (g.lat >= latsw && g.lat <= latne && g.lng >= longsw && g.lng <= longne) markers.put(generatorJson(g));
            }
            return new JSONObject().put("MARKERS", markers);
        }
        String device = sessions.get(f.get("token"));
        if (device == null) return null;
        if (path.equals("/beta.php")) {
            return valid("INVITE", inviteCodes.contains(f.get("code")));
        }
        if (path.equals("/register.php")) {
            boolean free = inviteCodes.contains(f.get("code"));
            for (Player other : players.values()) free &= !other.username.equalsIgnoreCase(f.get("username"));
            if (free) {
                inviteCodes.remove(f.get("code"));
                Player p = new Player();
                p.device = device;
                p.username = f.get("username");
                p.faction = f.get("faction");
                players.put(device, p);
            }
            return valid("REGISTER", free);
        }
        Player p = players.get(device);
        if (p == null) return null;
        Generator g = generators.get(f.get("genid"));
        double lat = f.containsKey("lat") ? Double.parseDouble(f.get("lat")) : 0;
        double lng = f.containsKey("long") ? Double.parseDouble(f.get("long")) : 0;
        long now = System.currentTimeMillis();
        switch (path) {
            case "/score.php": {
                Map<String, Integer> score = new HashMap<>();
                for (Generator each : generators.values()) score.merge(each.faction, 1, Integer::sum);
                return new JSONObject().put("SCORE", new JSONObject().put("controlscore", score.getOrDefault("control", 0))
                        .put("invertersscore", score.getOrDefault("inverters", 0)).put("wiredscore", score.getOrDefault("wired", 0))
                        .put("news", news));
            }
            case "/relay.php": {
                long offset = parseTime(f.get("offset"));
                JSONArray list = new JSONArray();
                for (JSONObject m : messages) {
                    if (parseTime(m.getString("msgts")) > offset && metres(lat, lng, m.getDouble("lat"), m.getDouble("long")) <= 5000) {
                        list.put(new JSONObject().put("user", m.get("user")).put("faction", m.get("faction")).put("msg", m.get("msg")).put("msgts", m.get("msgts")));
                    }
                }
                return new JSONObject().put("MESSAGES", list);
            }
            case "/relaypost.php":
                messages.add(new JSONObject().put("user", p.username).put("faction", p.faction).put("msg", f.get("msg"))
                        .put("msgts", time(now)).put("lat", lat).put("long", lng));
                return valid("RELAYPOST", true);
            case "/draw.php": {
                JSONArray markers = new JSONArray();
                for (Generator each : generators.values()) {
                    if (metres(lat, lng, each.lat, each.lng) <= 1000) markers.put(generatorJson(each));
                }
                return new JSONObject().put("MARKERS", markers);
            }
            case "/drawupdate.php": {
                JSONArray ids = new JSONArray(f.get("genids"));
                JSONArray updates = new JSONArray();
                for (int i = 0; i < ids.length(); i++) {
                    Generator each = generators.get(ids.getString(i));
                    if (each == null) continue;
                    boolean firing = metres(lat, lng, each.lat, each.lng) <= each.field && !each.faction.equals(p.faction)
                            && now - each.lastfired >= each.firerate * 1000L;
                    boolean hit = false;
                    if (firing) {
                        each.lastfired = now;
                        hit = random.nextInt(100) < each.accuracy;
                        if (hit) p.energy = Math.max(0, p.energy - each.damage);
                    }
                    updates.put(generatorJson(each).put("genisfiring", firing).put("genhit", hit));
                }
                return new JSONObject().put("UPDATES", updates);
            }
            case "/drawpost.php": {
                JSONObject entry = new JSONObject();
                for (Generator each : generators.values()) {
                    if (metres(lat, lng, each.lat, each.lng) < 30) entry.put("valid", false).put("reason", "GENERATOR_NEARBY");
                }
                if (!entry.has("valid") && p.unconfirmed >= 20) entry.put("valid", false).put("reason", "GENERATOR_MAX");
                if (!entry.has("valid")) {
                    Generator made = newGenerator(p.username, p.faction, lat, lng);
                    p.unconfirmed++;
                    entry.put("valid", true).put("genid", made.id).put("genfaction", made.faction).put("genowner", made.owner)
                            .put("genlat", made.lat).put("genlong", made.lng);
                }
                return one("SUBMARKERS", entry);
            }
            case "/plug.php":
                return g == null ? new JSONObject().put("PLUG", new JSONArray()) : one("PLUG", generatorJson(g).put("genupgraded", g.upgraded));
            case "/upgrade.php": {
                String upgrade = f.get("upgrade");
                int[][] tiers = TIERS.get(upgrade);
                int cost = 0;
                boolean ok = g != null && tiers != null && g.faction.equals(p.faction) && (g.upgraded.equals("none") || g.upgraded.equals(upgrade));
                if (ok) {
                    int[] stat = {g.energyprod, g.capacitorsmax, g.firerate, g.accuracy, g.damage, g.field};
                    int which = Arrays.asList("energygain", "capacitors", "firerate", "accuracy", "damage", "field").indexOf(upgrade);
                    int index = Arrays.stream(tiers[0]).boxed().toList().indexOf(stat[which]);
                    ok = index >= 0 && index < tiers[1].length && p.energy >= tiers[1][index];
                    if (ok) {
                        cost = tiers[1][index];
                        p.energy -= cost;
                        g.upgraded = upgrade;
                        int next = tiers[0][index + 1];
                        if (which == 0) g.energyprod = next;
                        else if (which == 1) g.capacitorsmax = next;
                        else if (which == 2) g.firerate = next;
                        else if (which == 3) g.accuracy = next;
                        else if (which == 4) g.damage = next;
                        else g.field = next;
                    }
                }
                return one("UPGRADE", new JSONObject().put("valid", ok).put("energyless", cost));
            }
            case "/redeem.php": {
                boolean ok = g != null && g.faction.equals(p.faction) && g.energy > 0;
                int obtained = ok ? g.energy : 0;
                if (ok) {
                    g.energy = 0;
                    gain(p, obtained);
                }
                return one("REWARDS", new JSONObject().put("valid", ok).put("energyobtained", obtained).put("augsobtained", 0)
                        .put("empsobtained", 0).put("deltasobtained", 0).put("flaresobtained", 0));
            }
            case "/overload.php": {
                JSONObject entry = new JSONObject().put("genid", f.get("genid")).put("damage", 0).put("reward", 0).put("overloaded", false);
                if (g != null && !g.faction.equals(p.faction) && p.energy > 0) {
                    int before = g.capacitors;
                    entry.put("damage", Math.min(p.energy, before));
                    if (p.energy >= before) {
                        int reward = g.capacitorsmax;
                        p.energy = p.energy - before + reward;
                        p.lifetime += reward;
                        Generator taken = new Generator();
                        taken.id = g.id;
                        taken.submitter = g.submitter;
                        taken.submitted = g.submitted;
                        taken.lat = g.lat;
                        taken.lng = g.lng;
                        taken.faction = p.faction;
                        taken.owner = p.username;
                        generators.put(g.id, taken);
                        entry.put("reward", reward).put("overloaded", true);
                    } else {
                        g.capacitors -= p.energy;
                        p.energy = 0;
                    }
                }
                return one("OVERLOAD", entry);
            }
            case "/assets.php": {
                String asset = f.get("asset");
                int held = asset.equals("augs") ? p.augs : asset.equals("flares") ? p.flares : asset.equals("emps") ? p.emps : asset.equals("deltas") ? p.deltas : 0;
                if (held > 0) {
                    if (asset.equals("augs")) p.augs--;
                    else if (asset.equals("flares")) p.flares--;
                    else if (asset.equals("emps")) p.emps--;
                    else p.deltas--;
                    for (Generator each : generators.values()) {
                        if (metres(lat, lng, each.lat, each.lng) >= 50) continue;
                        if (asset.equals("augs")) each.augs = now;
                        else if (asset.equals("flares")) each.flares = now;
                        else if (asset.equals("emps")) each.emp = now;
                        else {
                            each.delta = now;
                            each.faction = p.faction;
                            each.owner = p.username;
                        }
                    }
                }
                return one("ASSETS", new JSONObject().put("valid", held > 0).put("asset", asset).put("lateffect", lat).put("longeffect", lng));
            }
            case "/report.php":
                if (g != null) reports.add(new JSONObject().put("genid", g.id).put("report", f.get("report")).put("reason", f.get("reason")).put("by", p.username));
                return valid("REPORT", g != null);
            case "/ordnance.php": {
                boolean ok = !p.redeemedDay.equals(today());
                // The day's ordnance of each faction: control gets augs, inverters EMPs, wired flares; all get a delta.
                int augs = ok && p.faction.equals("control") ? 3 : 0;
                int emps = ok && p.faction.equals("inverters") ? 3 : 0;
                int flares = ok && p.faction.equals("wired") ? 3 : 0;
                int deltas = ok ? 1 : 0;
                if (ok) {
                    p.redeemedDay = today();
                    p.augs += augs;
                    p.emps += emps;
                    p.flares += flares;
                    p.deltas += deltas;
                }
                return one("REWARDS", new JSONObject().put("valid", ok).put("energyobtained", 0).put("augsobtained", augs)
                        .put("empsobtained", emps).put("deltasobtained", deltas).put("flaresobtained", flares));
            }
            case "/invite.php": {
                boolean ok = p.invites > 0 && f.get("email") != null && !f.get("email").isEmpty();
                if (ok) p.invites--;
                return valid("INVITE", ok);
            }
            default:
                return null;
        }
    }

    /** Energy gained: one level for each gain that passes a threshold, as the app counts it. */
    static void gain(Player p, int energy) {
        int before = p.lifetime;
        p.energy += energy;
        p.lifetime += energy;
        for (int threshold : LEVELS) {
            if (before < threshold && p.lifetime >= threshold) {
                p.level++;
                break;
            }
        }
    }
}
