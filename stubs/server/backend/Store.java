// Stand-in for the app's backend (written from the app's callers: Network/MBService, MBClient,
// DataSynchronizer, DataLoader and the screens that read the results). This file holds the
// server's in-memory data and what each path does; BackendServer does the HTTP part.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * In-memory state of the backend. Ids of every kind (users, children, entries, images) come from
 * one counter, so an id sent in the wrong field never names another record by chance. Times are
 * epoch seconds. A get with ts >= 0 answers what changed since ts, deletions included; ts < 0
 * (the app's "-1" for a first load) answers the current state without deleted rows.
 */
public class Store {

    /** Error of the app's own kind: answered with HTTP 200, st "ERR" and this text as err. */
    public static class Err extends RuntimeException {
        public Err(String message) {
            super(message);
        }
    }

    public static class User {
        public int uid;
        public String name, email, pwd;
        public final Map<String, String> fields = new HashMap<>();
    }

    public static class Child {
        public int cid, pid, weight, height;
        public String name, kind;
        public double birth;
        public long deleted, changed;
    }

    /** A milestone ("mi"), adventure ("ad") or note ("no"). */
    public static class Entry {
        public String type, cont;
        public int id, cid, uid, kind;
        public double ts;
        public long deleted, changed;
    }

    /** A picture; kind 4 belongs to a child, 1 to a milestone, 2 to an adventure (owner = its id). */
    public static class Picture {
        public int iid, kind, owner, uid;
        public byte[] data;
        public long deleted;
    }

    /** A partner invitation from one user to another; linked once accepted. */
    public static class Link {
        public int from, to;
        public String name;
        public boolean linked;
    }

    public final Map<Integer, User> users = new LinkedHashMap<>();
    public final Map<String, Integer> tokens = new HashMap<>();
    public final Map<Integer, Child> children = new LinkedHashMap<>();
    public final Map<Integer, Entry> entries = new LinkedHashMap<>();
    public final Map<Integer, Picture> pictures = new LinkedHashMap<>();
    public final List<Link> links = new ArrayList<>();
    /** Users whose partner link or invitation the other side ended (getpartner state 2). */
    public final Set<Integer> ended = new HashSet<>();
    /** Per user, the children (cid) of a partner whose link ended, and when: answered as deleted since then. */
    public final Map<Integer, Map<Integer, Long>> unshared = new HashMap<>();
    /** Recorded /adddiary requests (photo-book orders), the form fields plus uid and time. */
    public final List<Map<String, String>> orders = new ArrayList<>();
    /** Recorded /getpwd requests for known e-mails: email, lang, time. No mail is sent. */
    public final List<Map<String, String>> passwordRequests = new ArrayList<>();

    private final JsonObject data;
    private final long dataTime = now();
    private int lastId;

    public Store(JsonObject data) {
        this.data = data;
    }

    static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Answers one POST; null when the path is unknown. */
    public synchronized Map<String, Object> call(String path, Map<String, String> f, byte[] file) {
        switch (path) {
            case "/register": return register(f);
            case "/v2/login": return login(f);
            case "/editprofile": return editProfile(f);
            case "/getpwd": return getPwd(f);
            case "/savefield": return saveField(f);
            case "/deleteuser": return deleteUser(f);
            case "/adddiary": return addDiary(f);
            case "/addchild": return saveChild(f, null);
            case "/editchild": return saveChild(f, f.get("cid"));
            case "/getchilds": return getChilds(f);
            case "/deletechild": return deleteChild(f);
            case "/invitepartner": return invitePartner(f);
            case "/getpartner": return getPartner(f);
            case "/acceptpartner": return acceptPartner(f);
            case "/rejectpartner": return rejectPartner(f);
            case "/v2/getmilestones": return getEntries("mi", f);
            case "/v2/addmilestone": return saveEntry("mi", f, false);
            case "/v2/editmilestone": return saveEntry("mi", f, true);
            case "/deletemilestone": return deleteEntry("mi", f);
            case "/v2/getadventures": return getEntries("ad", f);
            case "/v2/addadventure": return saveEntry("ad", f, false);
            case "/v2/editadventure": return saveEntry("ad", f, true);
            case "/deleteadventure": return deleteEntry("ad", f);
            case "/v2/getnotes": return getEntries("no", f);
            case "/v2/addnote": return saveEntry("no", f, false);
            case "/v2/editnote": return saveEntry("no", f, true);
            case "/deletenote": return deleteEntry("no", f);
            case "/writeImage": return writeImage(f, file);
            case "/deleteImage": return deleteImage(f);
            case "/getkinds": return getCatalog(f, "kinds", "kid", null);
            case "/v2/getsteps": return getCatalog(f, "steps", "sid", f.get("sid"));
            case "/getgtc": return getText(f, "gtc");
            case "/gethelp": return getText(f, "help");
            case "/getprivacy": return getText(f, "privacy");
            case "/getimprint": return getText(f, "imprint");
            case "/v2/getoverview": return getOverview(f);
            default: return null;
        }
    }

    /** The stored bytes of a picture served at uri, or null. */
    public synchronized byte[] picture(String uri) {
        for (Picture p : pictures.values()) {
            if (p.deleted == 0 && uri.equals(uri(p))) return p.data;
        }
        return null;
    }

    // ---- helpers

    private static Map<String, Object> ok() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("st", "OK");
        return r;
    }

    private static String need(Map<String, String> f, String key) {
        String v = f.get(key);
        if (v == null || v.trim().isEmpty()) throw new Err("missing " + key);
        return v.trim();
    }

    private static int intOf(Map<String, String> f, String key) {
        try {
            return Integer.parseInt(need(f, key));
        } catch (NumberFormatException e) {
            throw new Err("invalid " + key);
        }
    }

    private static double numOf(Map<String, String> f, String key, double fallback) {
        if (f.get(key) == null || f.get(key).trim().isEmpty()) return fallback;
        try {
            return Double.parseDouble(f.get(key).trim());
        } catch (NumberFormatException e) {
            throw new Err("invalid " + key);
        }
    }

    /** Whole numbers go out without exponent or fraction. */
    private static Object num(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
    }

    /** Rows to answer: changed since ts, or when ts < 0 the ones not deleted. */
    private static boolean since(double ts, long changed, long deleted) {
        return ts < 0 ? deleted == 0 : changed >= ts;
    }

    private User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    /** The uid whose token "to" is; every call that sends uid and to goes through here. */
    private int auth(Map<String, String> f) {
        Integer owner = tokens.get(f.get("to"));
        if (owner == null || !String.valueOf(owner).equals(f.get("uid"))) throw new Err("invalid token");
        return owner;
    }

    private String newToken(int uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, uid);
        return token;
    }

    private Link linkOf(int uid) {
        for (Link l : links) {
            if (l.from == uid || l.to == uid) return l;
        }
        return null;
    }

    private int partnerOf(int uid) {
        Link l = linkOf(uid);
        return l == null || !l.linked ? -1 : l.from == uid ? l.to : l.from;
    }

    private boolean owns(int uid, Child c) {
        return c.pid == uid || c.pid == partnerOf(uid);
    }

    private boolean sees(int uid, Child c) {
        return c.deleted == 0 && owns(uid, c);
    }

    private Child child(int uid, int cid) {
        return child(uid, cid, false);
    }

    /** gone: a child deleted already counts too (the app deletes a profile before its entries and pictures). */
    private Child child(int uid, int cid, boolean gone) {
        Child c = children.get(cid);
        if (c == null || !(gone ? owns(uid, c) : sees(uid, c))) throw new Err("no child found");
        return c;
    }

    private static String label(String type) {
        return type.equals("mi") ? "milestone" : type.equals("ad") ? "adventure" : "note";
    }

    private Entry entry(int uid, String type, int id, boolean gone) {
        Entry e = entries.get(id);
        Child c = e == null || !e.type.equals(type) ? null : children.get(e.cid);
        if (c == null || !(gone ? owns(uid, c) : sees(uid, c))) throw new Err("no " + label(type) + " found");
        return e;
    }

    private static String uri(Picture p) {
        return "/img/" + p.iid + ".jpg";
    }

    private List<Object> img(int kind, int owner, double ts) {
        List<Object> list = new ArrayList<>();
        for (Picture p : pictures.values()) {
            if (p.kind == kind && p.owner == owner && (p.deleted == 0 || (ts >= 0 && p.deleted >= ts))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("iid", p.iid);
                m.put("uri", uri(p));
                m.put("deleted", p.deleted);
                list.add(m);
            }
        }
        return list;
    }

    // ---- accounts

    private Map<String, Object> register(Map<String, String> f) {
        String name = need(f, "name"), email = need(f, "email"), pwd = need(f, "pwd");
        if (userByEmail(email) != null) throw new Err("email already registered");
        User u = new User();
        u.uid = ++lastId;
        u.name = name;
        u.email = email;
        u.pwd = pwd;
        users.put(u.uid, u);
        return account(u);
    }

    private Map<String, Object> account(User u) {
        Map<String, Object> r = ok();
        r.put("uid", String.valueOf(u.uid));
        r.put("name", u.name);
        r.put("to", newToken(u.uid));
        return r;
    }

    private Map<String, Object> login(Map<String, String> f) {
        User u = userByEmail(need(f, "email"));
        if (u == null || !u.pwd.equalsIgnoreCase(need(f, "pwd"))) throw new Err("wrong email or password");
        u.fields.put("version", f.get("version"));
        u.fields.put("device", f.get("device"));
        return account(u);
    }

    private Map<String, Object> editProfile(Map<String, String> f) {
        User u = users.get(auth(f));
        String email = need(f, "email");
        User other = userByEmail(email);
        if (other != null && other != u) throw new Err("email already registered");
        u.name = need(f, "name");
        u.email = email;
        u.pwd = need(f, "pwd");
        return ok();
    }

    private Map<String, Object> getPwd(Map<String, String> f) {
        User u = userByEmail(need(f, "email"));
        if (u == null) throw new Err("no user found");
        Map<String, String> request = new LinkedHashMap<>();
        request.put("email", u.email);
        request.put("lang", f.get("lang"));
        request.put("time", String.valueOf(now()));
        passwordRequests.add(request);
        return ok();
    }

    private User user(Map<String, String> f) {
        User u = users.get(f.get("uid") == null ? null : Integer.valueOf(intOf(f, "uid")));
        if (u == null) throw new Err("no user found");
        return u;
    }

    private Map<String, Object> saveField(Map<String, String> f) {
        User u = user(f);
        String field = need(f, "field");
        if (!field.equals("dsgvo") && !field.equals("agb")) throw new Err("unknown field " + field);
        u.fields.put(field, need(f, "value"));
        return ok();
    }

    private Map<String, Object> deleteUser(Map<String, String> f) {
        User u = user(f);
        users.remove(u.uid);
        tokens.values().removeIf(uid -> uid == u.uid);
        for (Child c : children.values()) {
            if (c.pid == u.uid && c.deleted == 0) c.deleted = c.changed = now();
        }
        Link l = linkOf(u.uid);
        if (l != null) {
            links.remove(l);
            ended.add(l.from == u.uid ? l.to : l.from);
        }
        ended.remove(u.uid);
        return ok();
    }

    private Map<String, Object> addDiary(Map<String, String> f) {
        int uid = auth(f);
        int count = 0;
        for (String key : new String[] {"cid1", "cid2", "cid3"}) {
            int cid = f.get(key) == null ? 0 : intOf(f, key);
            if (cid != 0) {
                child(uid, cid);
                count++;
            }
        }
        if (count == 0) throw new Err("no child found");
        need(f, "email");
        Map<String, String> order = new LinkedHashMap<>(f);
        order.remove("to");
        order.put("time", String.valueOf(now()));
        orders.add(order);
        return ok();
    }

    // ---- children

    private Map<String, Object> saveChild(Map<String, String> f, String cid) {
        int uid = auth(f);
        Child c;
        if (cid == null) {
            c = new Child();
            c.cid = ++lastId;
            c.pid = uid;
        } else {
            c = child(uid, intOf(f, "cid"));
        }
        c.birth = numOf(f, "birth", 0);
        c.kind = need(f, "kind");
        c.name = need(f, "name");
        c.weight = (int) numOf(f, "weight", 0);
        c.height = (int) numOf(f, "height", 0);
        c.changed = now();
        children.put(c.cid, c);
        Map<String, Object> r = ok();
        if (cid == null) r.put("cid", c.cid);
        return r;
    }

    private Map<String, Object> getChilds(Map<String, String> f) {
        int uid = auth(f);
        double ts = numOf(f, "ts", 0);
        List<Object> list = new ArrayList<>();
        for (Child c : children.values()) {
            Long gone = owns(uid, c) ? null : unshared.getOrDefault(uid, Map.of()).get(c.cid);
            if (owns(uid, c) ? since(ts, c.changed, c.deleted) : gone != null && ts >= 0 && gone >= ts) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("cid", c.cid);
                m.put("pid", c.pid);
                m.put("name", c.name);
                m.put("kind", c.kind);
                m.put("birth", num(c.birth));
                m.put("weight", c.weight);
                m.put("height", c.height);
                m.put("deleted", gone != null ? gone : c.deleted);
                m.put("img", img(4, c.cid, ts));
                list.add(m);
            }
        }
        Map<String, Object> r = ok();
        r.put("child", list);
        return r;
    }

    private Map<String, Object> deleteChild(Map<String, String> f) {
        Child c = child(auth(f), intOf(f, "cid"));
        c.deleted = c.changed = now();
        return ok();
    }

    // ---- milestones, adventures, notes

    private static String idKey(String type) {
        return type.equals("mi") ? "mid" : type.equals("ad") ? "aid" : "nid";
    }

    private Map<String, Object> getEntries(String type, Map<String, String> f) {
        int uid = auth(f);
        Child c = child(uid, intOf(f, "cid"));
        String one = f.get(idKey(type));
        boolean single = one != null && !one.trim().isEmpty();
        int id = single ? intOf(f, idKey(type)) : 0;
        double ts = single ? -1 : numOf(f, "ts", 0);
        List<Object> list = new ArrayList<>();
        for (Entry e : entries.values()) {
            if (e.type.equals(type) && e.cid == c.cid && (single ? e.id == id : since(ts, e.changed, e.deleted))) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put(idKey(type), e.id);
                m.put("cid", e.cid);
                m.put("uid", e.uid);
                if (!type.equals("ad")) m.put("kind", e.kind);
                m.put("ts", type.equals("ad") ? (Object) String.valueOf((long) e.ts) : num(e.ts));
                m.put("cont", e.cont);
                m.put("deleted", e.deleted);
                if (!type.equals("no")) m.put("img", img(type.equals("mi") ? 1 : 2, e.id, ts));
                list.add(m);
            }
        }
        Map<String, Object> r = ok();
        r.put(type, list);
        return r;
    }

    /**
     * cont as the app reads it back: milestones and notes keep the comment under "comment",
     * adventures under "text"; title and text arrive as their own fields (notes send the rest of
     * cont too).
     */
    private static String cont(String type, Map<String, String> f) {
        JsonObject o;
        try {
            String given = f.get("cont");
            o = given == null || given.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(given).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Err("invalid cont");
        }
        if (f.get("title") != null) o.addProperty("title", f.get("title"));
        if (f.get("text") != null) o.addProperty(type.equals("ad") ? "text" : "comment", f.get("text"));
        return o.toString();
    }

    private Map<String, Object> saveEntry(String type, Map<String, String> f, boolean edit) {
        int uid = auth(f);
        Entry e;
        if (edit) {
            e = entry(uid, type, intOf(f, idKey(type)), false);
        } else {
            e = new Entry();
            e.type = type;
            e.id = ++lastId;
            e.uid = uid;
        }
        e.cid = child(uid, intOf(f, "cid")).cid;
        e.ts = numOf(f, "ts", now());
        if (!type.equals("ad")) e.kind = intOf(f, "kind");
        e.cont = cont(type, f);
        e.changed = now();
        entries.put(e.id, e);
        Map<String, Object> r = ok();
        if (!edit) r.put(idKey(type), e.id);
        return r;
    }

    private Map<String, Object> deleteEntry(String type, Map<String, String> f) {
        Entry e = entry(auth(f), type, intOf(f, idKey(type)), true);
        if (e.deleted == 0) e.deleted = now();
        e.changed = now();
        return ok();
    }

    // ---- pictures

    /** Marks the picture's owner changed, so it comes with the next "changed since" answer. */
    private void touch(int uid, int kind, int owner, boolean gone) {
        if (kind == 4) child(uid, owner, gone).changed = now();
        else if (kind == 1) entry(uid, "mi", owner, gone).changed = now();
        else if (kind == 2) entry(uid, "ad", owner, gone).changed = now();
        else throw new Err("invalid kind");
    }

    private Map<String, Object> writeImage(Map<String, String> f, byte[] file) {
        int uid = auth(f);
        Picture p = new Picture();
        p.kind = intOf(f, "kind");
        p.owner = intOf(f, "xid");
        touch(uid, p.kind, p.owner, false);
        if (file == null || file.length == 0) throw new Err("missing img");
        p.iid = ++lastId;
        p.uid = uid;
        p.data = file;
        // A child has one picture: a new one replaces the one before.
        for (Picture old : pictures.values())
            if (p.kind == 4 && old.kind == 4 && old.owner == p.owner && old.deleted == 0) old.deleted = now();
        pictures.put(p.iid, p);
        Map<String, Object> r = ok();
        r.put("iid", p.iid);
        return r;
    }

    private Map<String, Object> deleteImage(Map<String, String> f) {
        int uid = auth(f);
        Picture p = pictures.get(intOf(f, "iid"));
        if (p == null) throw new Err("no image found");
        touch(uid, p.kind, p.owner, true);
        if (p.deleted == 0) p.deleted = now();
        return ok();
    }

    // ---- partner

    private Map<String, Object> partner(int state, int pid, String name) {
        Map<String, Object> r = ok();
        r.put("state", state);
        r.put("pid", pid);
        r.put("name", name);
        return r;
    }

    private Map<String, Object> invitePartner(Map<String, String> f) {
        int uid = auth(f);
        User other = userByEmail(need(f, "email"));
        if (other == null) throw new Err("no user found");
        if (other.uid == uid) throw new Err("you cannot invite yourself");
        if (linkOf(uid) != null) throw new Err("you already have a partner");
        if (linkOf(other.uid) != null) throw new Err("this user already has a partner");
        Link l = new Link();
        l.from = uid;
        l.to = other.uid;
        l.name = f.get("name") == null || f.get("name").trim().isEmpty() ? other.name : f.get("name").trim();
        links.add(l);
        ended.remove(uid);
        ended.remove(other.uid);
        return partner(1, l.to, l.name);
    }

    private Map<String, Object> getPartner(Map<String, String> f) {
        int uid = auth(f);
        Link l = linkOf(uid);
        if (l == null) return partner(ended.contains(uid) ? 2 : 0, 0, "");
        boolean mine = l.from == uid;
        return partner(l.linked ? 3 : mine ? 1 : 4, mine ? l.to : l.from, mine ? l.name : users.get(l.from).name);
    }

    private Map<String, Object> acceptPartner(Map<String, String> f) {
        int uid = auth(f);
        Link l = linkOf(uid);
        if (l == null || l.linked || l.to != uid || l.from != intOf(f, "pid")) throw new Err("no invitation found");
        l.linked = true;
        // What each now sees of the other counts as changed, so a "changed since" sync fetches it.
        for (Child c : children.values()) {
            if (c.pid == l.from || c.pid == l.to) c.changed = now();
        }
        for (Entry e : entries.values()) {
            Child c = children.get(e.cid);
            if (c != null && (c.pid == l.from || c.pid == l.to)) e.changed = now();
        }
        return ok();
    }

    /** Declines an invitation to me, withdraws mine, or ends a link (each side's children then leave the other's sync). */
    private Map<String, Object> rejectPartner(Map<String, String> f) {
        int uid = auth(f);
        Link l = linkOf(uid);
        int pid = f.get("pid") == null ? 0 : intOf(f, "pid");
        int other = l == null ? 0 : l.from == uid ? l.to : l.from;
        if (l == null || other != pid) throw new Err("no partner found");
        links.remove(l);
        ended.add(other);
        ended.remove(uid);
        for (Child c : children.values()) {
            if (l.linked && (c.pid == l.from || c.pid == l.to))
                unshared.computeIfAbsent(c.pid == l.from ? l.to : l.from, k -> new HashMap<>()).put(c.cid, now());
        }
        return ok();
    }

    // ---- kinds, steps, static texts, overview

    private static String language(Map<String, String> f) {
        return need(f, "lang").toLowerCase().split("[-_]")[0];
    }

    private JsonArray catalog(String what, String lang) {
        JsonElement list = data.getAsJsonObject(what).get(lang);
        return list == null ? new JsonArray() : list.getAsJsonArray();
    }

    /** Kinds or steps of one language (de, en, pt); each row carries the lang the app asked for. */
    private Map<String, Object> getCatalog(Map<String, String> f, String what, String idKey, String one) {
        auth(f);
        boolean single = one != null && !one.trim().isEmpty();
        double ts = numOf(f, "ts", 0);
        JsonArray out = new JsonArray();
        for (JsonElement item : catalog(what, language(f))) {
            JsonObject o = item.getAsJsonObject().deepCopy();
            if (single ? o.get(idKey).getAsString().equals(one.trim()) : dataTime >= ts) {
                o.addProperty("lang", need(f, "lang"));
                if (what.equals("steps")) o.addProperty("deleted", 0);
                out.add(o);
            }
        }
        Map<String, Object> r = ok();
        r.put(what, out);
        return r;
    }

    private Map<String, Object> getText(Map<String, String> f, String what) {
        JsonObject texts = data.getAsJsonObject("texts").getAsJsonObject(what);
        JsonElement text = texts.get(language(f));
        Map<String, Object> r = ok();
        if (text != null && dataTime >= numOf(f, "ts", 0)) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("type", texts.get("type").getAsInt());
            m.put("text", text.getAsString());
            m.put("lang", need(f, "lang"));
            r.put(what, m);
        }
        return r;
    }

    private Map<String, Object> ids(String what, String idKey) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String lang : new String[] {"de", "en", "pt"}) {
            List<Integer> list = new ArrayList<>();
            for (JsonElement item : catalog(what, lang)) list.add(item.getAsJsonObject().get(idKey).getAsInt());
            m.put(lang, list);
        }
        return m;
    }

    private Map<String, Object> getOverview(Map<String, String> f) {
        int uid = auth(f);
        List<Object> childs = new ArrayList<>();
        for (Child c : children.values()) {
            if (!sees(uid, c)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("cid", c.cid);
            m.put("img", img(4, c.cid, -1).size());
            for (String type : new String[] {"ad", "mi", "no"}) {
                List<Object> list = new ArrayList<>();
                for (Entry e : entries.values()) {
                    if (e.type.equals(type) && e.cid == c.cid && e.deleted == 0) {
                        Map<String, Object> id = new LinkedHashMap<>();
                        id.put("id", e.id);
                        list.add(id);
                    }
                }
                m.put(type, list);
            }
            childs.add(m);
        }
        Map<String, Object> overview = new LinkedHashMap<>();
        overview.put("kinds", ids("kinds", "kid"));
        overview.put("steps", ids("steps", "sid"));
        overview.put("childs", childs);
        Link l = linkOf(uid);
        if (l != null) {
            Map<String, Object> partner = getPartner(f);
            partner.remove("st");
            overview.put("partner", partner);
        }
        Map<String, Object> r = ok();
        r.put("overview", overview);
        return r;
    }
}
