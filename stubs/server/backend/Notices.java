/*
 * At registration, parses the reference file into lists held by the call handlers, gives each
 * notice a served HTML page, and registers calls that read those lists. Paying to view a contact
 * is the one call that writes: it deducts the price from the user's balance and records a
 * fund_views row, which later message listings check to open the contact. Notices, messages and
 * files are paged newest first, 15 at a time, through Backend.page, and paged() wraps each page
 * with its row count.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * App notices and news, the user's messages (paying to view a contact), activities, the file list and the regions:
 * reference data no screen creates, read once from stubs/server/reference.json (so reset() keeps it).
 */
public class Notices {

    static void register(Backend b) {
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/reference.json")), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A missing or unparsable reference file stops the Backend constructor, so no server
            // starts.
            throw new IllegalStateException("stubs/server/reference.json", e);
        }
        List<JSONObject> notices = rows(data.optJSONArray("notices"));
        for (JSONObject notice : notices) {
            Backend.put(notice, "icon", "");
            Backend.put(notice, "url", b.htmlPage("notice/" + notice.optString("id"), "<html><body><h1>" + notice.optString("title")
                    + "</h1><p>" + notice.optString("time") + "</p><p>" + notice.optString("text") + "</p></body></html>"));
        }
        List<JSONObject> messages = rows(data.optJSONArray("messages"));
        List<JSONObject> activities = rows(data.optJSONArray("activities"));
        List<JSONObject> files = rows(data.optJSONArray("files"));
        List<JSONObject> provinces = rows(data.optJSONArray("provinces"));
        List<JSONObject> countries = rows(data.optJSONArray("countries"));

        // type "1" app news, "2" app notices
        b.on("url_get_notice_list", r -> paged(Backend.page(match(notices, "type", r.param("type")), r.param("item"), 15),
                "id", "title", "time", "icon", "url"));
        // status "1": the contact of a paid message (type "2") is still closed to the user; "2": open
        b.on("url_get_view_fund_list", r -> {
            JSONObject user = r.param("token").isEmpty() ? null : b.find("users", "token", r.param("token"));
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject message : Backend.page(messages, r.param("item"), 15)) {
                boolean open = !message.optString("type").equals("2") || user != null && viewed(b, user, message.optString("refid"));
                String contact = message.optString("contact");
                rows.add(Backend.object("id", message.optString("id"), "time", message.optString("time"),
                        "desc", message.optString("desc") + (open && !contact.isEmpty() ? " 联系方式：" + contact : ""),
                        "refid", message.optString("refid"), "type", message.optString("type"),
                        "userid", message.optString("userid"), "status", open ? "2" : "1"));
            }
            return paged(rows);
        });
        // pays the message's price from the user's balance; 201: the balance is too low
        b.on("url_view_fund_contact", r -> {
            JSONObject user = r.user();
            List<JSONObject> found = match(messages, "refid", r.param("id"));
            if (found.isEmpty()) {
                throw new Backend.Refusal("202");
            }
            JSONObject message = found.get(0);
            double balance = user.optDouble("balance", 0);
            if (balance < message.optDouble("price")) {
                throw new Backend.Refusal("201");
            }
            Backend.put(user, "balance", balance - message.optDouble("price"));
            b.insert("fund_views", Backend.object("uid", user.optString("uid"), "refid", message.optString("refid")));
            return "";
        });
        b.on("url_get_active_detail", r -> {
            List<JSONObject> found = match(activities, "id", r.param("id"));
            if (found.isEmpty()) {
                throw new Backend.Refusal("202");
            }
            return found.get(0);
        });
        b.on("url_get_uploadfile_list", r -> paged(Backend.page(files, r.param("item"), 15), "id", "filename"));
        b.on("url_province_info", r -> names(provinces));
        b.on("url_get_abroad_countrys", r -> names(countries));
        b.on("url_city_info", r -> {
            List<JSONObject> province = match(provinces, "id", r.param("provinceid"));
            return province.isEmpty() ? new JSONArray() : names(rows(province.get(0).optJSONArray("cities")));
        });
        b.on("url_area_info", r -> {
            for (JSONObject province : provinces) {
                List<JSONObject> city = match(rows(province.optJSONArray("cities")), "id", r.param("cityid"));
                if (!city.isEmpty()) {
                    return names(rows(city.get(0).optJSONArray("areas")));
                }
            }
            return new JSONArray();
        });
    }

    private static boolean viewed(Backend b, JSONObject user, String refid) {
        for (JSONObject view : b.select("fund_views", "uid", user.optString("uid"))) {
            if (view.optString("refid").equals(refid)) {
                return true;
            }
        }
        return false;
    }

    private static List<JSONObject> rows(JSONArray array) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            rows.add(array.optJSONObject(i));
        }
        return rows;
    }

    private static List<JSONObject> match(List<JSONObject> rows, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject row : rows) {
            if (row.optString(key).equals(value)) {
                found.add(row);
            }
        }
        return found;
    }

    /** {"pageitem": rows on the page, "item": [the rows, with just the keys given (all when none)]} */
    private static JSONObject paged(List<JSONObject> page, String... keys) {
        JSONArray items = new JSONArray();
        for (JSONObject row : page) {
            JSONObject item = keys.length == 0 ? row : Backend.object();
            for (String key : keys) {
                Backend.put(item, key, row.optString(key));
            }
            items.put(item);
        }
        return Backend.object("pageitem", page.size(), "item", items);
    }

    private static JSONArray names(List<JSONObject> rows) {
        JSONArray names = new JSONArray();
        for (JSONObject row : rows) {
            names.put(Backend.object("id", row.optInt("id"), "name", row.optString("name")));
        }
        return names;
    }
}
