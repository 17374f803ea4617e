package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * People: a user's page (the personal part "user1" with posts and photos, the enterprise part "user2" and the 三农
 * part "user3" with their goods, each left out for a user of no such role), searching users of a role by keyword,
 * nearby users by distance, and users by id.
 * A role part is the user's row of the table "shops" of that type (userid, type, name, userphoto, shopdesc, keywords,
 * photos) or else the user's own fields; a user is of role "2" or "3" with such a row, goods of it or that type.
 * Calls that carry the sender's lat and lng (searches) keep them as the sender's place.
 */
public class People {

    static void register(Backend b) {
        b.on("url_get_user_home", r -> {
            JSONObject user = b.find("users", "uid", r.param("userid"));
            if (user == null) {
                throw new Backend.Refusal("201");
            }
            JSONArray news = new JSONArray();
            for (JSONObject n : Backend.page(b.select("news", "userid", user.optString("uid")), "", Posts.PAGE)) {
                news.put(Backend.object("id", n.optString("id"), "desc", n.optString("desc"), "time", n.optString("time"),
                        "view_count", n.optString("view_count"),
                        "comment_count", String.valueOf(b.select("comments", "newsid", n.optString("id")).size()),
                        "photos", n.optJSONArray("photos")));
            }
            return Backend.object("user1", Backend.object("nickname", user.optString("name"), "userphoto", user.optString("userphoto"),
                    "intro", user.optString("intro"), "news", news, "photos", urls(user.optJSONArray("photos"))),
                    "user2", ofRole(b, user, "2") ? home(b, user, "2") : null, "user3", ofRole(b, user, "3") ? home(b, user, "3") : null);
        });
        // keywords ("" all) in the name, description, keywords or (shops) goods names of the users of the role type
        b.on("url_search_users", r -> {
            double[] from = place(b, r);
            String type = r.param("type");
            String key = r.param("keywords").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject user : b.table("users")) {
                if (ofRole(b, user, type) && (key.isEmpty() || text(b, user, type).contains(key))) {
                    found.add(user);
                }
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject user : Backend.page(found, r.param("item"), 15)) {
                rows.add(row(b, user, type, from));
            }
            return Backend.object("pageitem", rows.size(), "item", Backend.array(rows));
        });
        // the other users of the role type whose place is known, nearest first
        b.on("url_get_nearly_users", r -> {
            double[] from = place(b, r);
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject user : b.table("users")) {
                if ((r.param("token").isEmpty() || !user.optString("token").equals(r.param("token"))) && ofRole(b, user, r.param("type"))
                        && !user.optString("lat").isEmpty()) {
                    rows.add(row(b, user, r.param("type"), from));
                }
            }
            rows.sort((x, y) -> Double.compare(x.optDouble("km"), y.optDouble("km")));
            for (JSONObject row : rows) {
                row.remove("km");
            }
            return Backend.object("pageitem", rows.size(), "item", Backend.array(rows));
        });
        // userid: one id or several joined by commas
        b.on("url_batch_get_users", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (String id : r.param("userid").split(",")) {
                JSONObject user = b.find("users", "uid", id.trim());
                if (user != null) {
                    rows.add(Backend.object("userid", user.optString("uid"), "name", user.optString("name"),
                            "photo", user.optString("userphoto")));
                }
            }
            return Backend.object("pageitem", rows.size(), "item", Backend.array(rows));
        });
    }

    /** The user's part of a role: its shop row, or else the user's own fields. */
    static JSONObject part(Backend b, JSONObject user, String type) {
        for (JSONObject shop : b.select("shops", "userid", user.optString("uid"))) {
            if (shop.optString("type").equals(type)) {
                return shop;
            }
        }
        return user;
    }

    static boolean ofRole(Backend b, JSONObject user, String type) {
        if (!type.equals("2") && !type.equals("3")) {
            return true;
        }
        if (part(b, user, type) != user || user.optString("type").equals(type)) {
            return true;
        }
        for (JSONObject goods : b.select("goods", "userid", user.optString("uid"))) {
            if (goods.optString("type").equals(type)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject home(Backend b, JSONObject user, String type) {
        JSONObject part = part(b, user, type);
        JSONArray goods = new JSONArray();
        for (JSONObject g : Shop.goodsOf(b, user.optString("uid"), type)) {
            goods.put(Backend.object("id", g.optString("id"), "goodsname", g.optString("goodsname"),
                    "photo", g.optString("photo"), "price", g.optString("price")));
        }
        return Backend.object("userphoto", part.optString("userphoto"), "name", part.optString("name"),
                "shopdesc", part.optString("shopdesc"), "goods", goods, "photos", urls(part.optJSONArray("photos")));
    }

    private static JSONArray urls(JSONArray photos) {
        JSONArray urls = new JSONArray();
        for (int i = 0; photos != null && i < photos.length(); i++) {
            urls.put(Backend.object("url", photos.optJSONObject(i).optString("url")));
        }
        return urls;
    }

    private static String text(Backend b, JSONObject user, String type) {
        JSONObject part = type.equals("2") || type.equals("3") ? part(b, user, type) : user;
        StringBuilder text = new StringBuilder(part.optString("name")).append(' ').append(part.optString("keywords"))
                .append(' ').append(part == user && !type.equals("2") && !type.equals("3") ? user.optString("intro") : part.optString("shopdesc"));
        for (JSONObject goods : Shop.goodsOf(b, user.optString("uid"), type)) {
            text.append(' ').append(goods.optString("goodsname"));
        }
        return text.toString().toLowerCase(Locale.ROOT);
    }

    /** A user row of the lists, with the distance from the sender and (for sorting) "km". */
    private static JSONObject row(Backend b, JSONObject user, String type, double[] from) {
        boolean shop = type.equals("2") || type.equals("3");
        JSONObject part = shop ? part(b, user, type) : user;
        double km = from == null || user.optString("lat").isEmpty() ? -1
                : km(from[0], from[1], user.optDouble("lat"), user.optDouble("lng"));
        return Backend.object("userid", user.optString("uid"), "name", part.optString("name"), "photo", part.optString("userphoto"),
                "desc", shop ? part.optString("shopdesc") : user.optString("intro"),
                "distance", km < 0 ? "" : String.format(Locale.ROOT, "%.2fkm", km), "km", km);
    }

    /** The sender's lat and lng (null when not sent), kept as the place of the sender's user, if any. */
    private static double[] place(Backend b, Backend.Request r) {
        JSONObject me = r.param("token").isEmpty() ? null : b.find("users", "token", r.param("token"));
        try {
            double[] at = {Double.parseDouble(r.param("lat")), Double.parseDouble(r.param("lng"))};
            if (me != null) {
                Backend.put(me, "lat", String.valueOf(at[0]));
                Backend.put(me, "lng", String.valueOf(at[1]));
            }
            return at;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
