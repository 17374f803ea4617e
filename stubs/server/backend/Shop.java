package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Goods and the cart. Goods are rows of the table "goods" (as Orders books them): "userid" and "type" (the shop: its
 * owner and role, "2" enterprise or "3" 三农), "goodsname", "price", "number", "desc", "photo", "time". The cart holds
 * rows of "cart": "userid", "goodsid", "count"; the app names a cart row by its goods' id.
 */
public class Shop {

    static void register(Backend b) {
        // multipart: the fields and the picture "photo"
        b.on("url_send_goods", r -> {
            JSONObject user = r.user();
            if (r.param("goodsname").trim().isEmpty() || !r.param("type").matches("[23]")) {
                throw new Backend.Refusal("201");
            }
            try {
                Double.parseDouble(r.param("price"));
                Integer.parseInt(r.param("number").trim());
            } catch (NumberFormatException e) {
                throw new Backend.Refusal("201");
            }
            String photo = r.files().getOrDefault("photo", "");
            return b.insert("goods", Backend.object("userid", user.optString("uid"), "type", r.param("type"),
                    "goodsname", r.param("goodsname").trim(), "price", r.param("price").trim(), "number", r.param("number").trim(),
                    "desc", r.param("desc"), "photo", photo, "time", Posts.now())).optString("id");
        });
        b.on("url_get_myshop_goods", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject g : Backend.page(goodsOf(b, r.param("userid"), r.param("type")), r.param("item"), 15)) {
                rows.add(Backend.object("id", g.optString("id"), "goodsname", g.optString("goodsname"), "photo", g.optString("photo"),
                        "price", g.optString("price"), "time", g.optString("time")));
            }
            return Backend.object("pageitem", rows.size(), "item", Backend.array(rows));
        });
        b.on("url_get_goods_detail", r -> {
            JSONObject g = goods(b, r.param("id"));
            JSONObject owner = b.find("users", "uid", g.optString("userid"));
            String shop = owner == null ? "" : People.part(b, owner, g.optString("type")).optString("name");
            JSONArray photos = new JSONArray();
            if (!g.optString("photo").isEmpty()) {
                photos.put(Backend.object("url", g.optString("photo")));
            }
            return Backend.object("id", g.optString("id"), "name", g.optString("goodsname"), "price", g.optString("price"),
                    "desc", g.optString("desc"), "nickname", shop, "userid", g.optString("userid"), "icon", g.optString("photo"),
                    "photos", photos);
        });
        // the words of the goods' names and of the shops' keywords, the most frequent first (ten at most)
        b.on("url_get_goods_keywords", r -> {
            Map<String, Integer> counts = new HashMap<>();
            List<String> words = new ArrayList<>();
            for (JSONObject g : b.table("goods")) {
                words.add(g.optString("goodsname"));
            }
            for (JSONObject shop : b.table("shops")) {
                words.add(shop.optString("keywords"));
            }
            for (JSONObject user : b.table("users")) {
                words.add(user.optString("keywords"));
            }
            List<String> order = new ArrayList<>();
            for (String text : words) {
                for (String word : text.split("[,，\\s]+")) {
                    if (!word.isEmpty() && counts.merge(word, 1, Integer::sum) == 1) {
                        order.add(word);
                    }
                }
            }
            order.sort((x, y) -> counts.get(y) - counts.get(x));
            JSONArray hot = new JSONArray();
            for (String word : order.subList(0, Math.min(10, order.size()))) {
                hot.put(Backend.object("name", word));
            }
            return hot;
        });
        // opt "1": add count to the goods' row (a new row if none), "2": set the count
        b.on("url_add_update_shopping_list", r -> {
            JSONObject user = r.user();
            goods(b, r.param("id"));
            int count = r.number("count", 0);
            if (count < 1) {
                throw new Backend.Refusal("201");
            }
            JSONObject row = cartRow(b, user, r.param("id"));
            if (row == null) {
                row = b.insert("cart", Backend.object("userid", user.optString("uid"), "goodsid", r.param("id"), "count", 0));
            }
            Backend.put(row, "count", "2".equals(r.param("opt")) ? count : row.optInt("count") + count);
            return "";
        });
        // the caller's cart, by goods id, newest goods first, paged after the goods id "item"
        b.on("url_get_shopping_list", r -> {
            JSONObject user = r.user();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject row : b.select("cart", "userid", user.optString("uid"))) {
                JSONObject g = b.find("goods", "id", row.optString("goodsid"));
                if (g != null) {
                    rows.add(Backend.object("id", g.optString("id"), "photo", g.optString("photo"), "price", g.optString("price"),
                            "count", String.valueOf(row.optInt("count")), "goodsname", g.optString("goodsname")));
                }
            }
            rows.sort((x, y) -> Long.compare(Long.parseLong(x.optString("id")), Long.parseLong(y.optString("id"))));
            List<JSONObject> page = Backend.page(rows, r.param("item"), 15);
            return Backend.object("pageitem", page.size(), "item", Backend.array(page));
        });
        // how many of the goods "id" the caller's cart holds
        b.on("url_get_shopping_list_count", r -> {
            JSONObject row = cartRow(b, r.user(), r.param("id"));
            return Backend.object("count", String.valueOf(row == null ? 0 : row.optInt("count")));
        });
        b.on("url_cart_delete_goods", r -> {
            JSONObject row = cartRow(b, r.user(), r.param("id"));
            if (row == null) {
                throw new Backend.Refusal("201");
            }
            b.table("cart").remove(row);
            return "";
        });
    }

    /** The goods of a shop (owner and role), oldest first. */
    static List<JSONObject> goodsOf(Backend b, String userid, String type) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject g : b.select("goods", "userid", userid)) {
            if (g.optString("type").equals(type)) {
                rows.add(g);
            }
        }
        return rows;
    }

    private static JSONObject goods(Backend b, String id) throws Backend.Refusal {
        JSONObject g = b.find("goods", "id", id);
        if (g == null) {
            throw new Backend.Refusal("201");
        }
        return g;
    }

    private static JSONObject cartRow(Backend b, JSONObject user, String goodsid) {
        for (JSONObject row : b.select("cart", "userid", user.optString("uid"))) {
            if (row.optString("goodsid").equals(goodsid)) {
                return row;
            }
        }
        return null;
    }
}
