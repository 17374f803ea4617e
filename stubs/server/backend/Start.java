package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** The start and the home tab: third-party sign-in, logout, recommended users. */
public class Start {

    static void register(Backend b) {
        // the account of a WeChat (1), QQ (2) or Weibo (3) identity, made at its first sign-in
        b.on("url_third_request_token", r -> {
            String uid = r.param("uid");
            String type = r.param("type");
            if (uid.isEmpty()) {
                throw new Backend.Refusal("-300");
            }
            JSONObject user = null;
            for (JSONObject row : b.select("users", "thirduid", uid)) {
                if (row.optString("thirdtype").equals(type)) {
                    user = row;
                }
            }
            if (user == null) {
                user = Accounts.createUser(b, "", UUID.randomUUID().toString());
                Backend.put(user, "thirduid", uid);
                Backend.put(user, "thirdtype", type);
                Backend.put(user, "name", r.param("nickname").isEmpty() ? "user" + user.optString("uid") : r.param("nickname"));
                Backend.put(user, "userphoto", r.param("photo"));
            }
            Backend.put(user, "token", UUID.randomUUID().toString());
            return Accounts.encoded(user);
        });
        b.on("url_user_logout", r -> {
            Backend.put(r.user(), "token", "");
            return "";
        });
        // the newest users other than the caller, the nearest first when the caller sends where it is; item (a userid,
        // "0" or none: the first page) pages on after that user's row
        b.on("url_get_recommend_users", r -> {
            JSONObject me = r.param("token").isEmpty() ? null : b.find("users", "token", r.param("token"));
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject user : Backend.page(b.table("users"), "0", Integer.MAX_VALUE)) {
                if (user != me) {
                    rows.add(Backend.object("userid", user.optString("uid"), "name", user.optString("name"),
                            "photo", user.optString("userphoto"), "desc", user.optString("intro"),
                            "distance", distance(r.param("lat"), r.param("lng"), user)));
                }
            }
            rows.sort((x, y) -> Double.compare(kilometres(x), kilometres(y)));
            int from = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).optString("userid").equals(r.param("item"))) {
                    from = i + 1;
                }
            }
            rows = rows.subList(from, Math.min(from + 15, rows.size()));
            return Backend.object("pageitem", rows.size(), "item", Backend.array(rows));
        });
    }

    /** Kilometres between the point sent and the user's ("1.25km"), "" when either is unknown. */
    static String distance(String lat, String lng, JSONObject user) {
        try {
            double la1 = Math.toRadians(Double.parseDouble(lat));
            double la2 = Math.toRadians(Double.parseDouble(user.optString("lat")));
            double dLng = Math.toRadians(Double.parseDouble(user.optString("lng")) - Double.parseDouble(lng));
            double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLng / 2), 2);
            return String.format(Locale.ROOT, "%.2fkm", 2 * 6371 * Math.asin(Math.sqrt(a)));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    private static double kilometres(JSONObject row) {
        String d = row.optString("distance");
        return d.isEmpty() ? Double.MAX_VALUE : Double.parseDouble(d.replace("km", ""));
    }
}
