package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Posts and their comments: publishing (a text and uploaded pictures), the feeds, one user's posts, reading a post
 * (counts a view), commenting and deleting one's own comment. Lists page by item, 15 rows a page, newest first.
 */
public class Posts {

    static final int PAGE = 15;

    static void register(Backend b) {
        b.on("url_send_news", r -> {
            JSONObject user = r.user();
            JSONArray photos = new JSONArray();
            for (String url : r.files().values()) {
                photos.put(Backend.object("url", url));
            }
            return b.insert("news", Backend.object("userid", user.optString("uid"), "desc", r.param("desc"),
                    "time", now(), "view_count", 0, "photos", photos)).optString("id");
        });
        b.on("url_get_news_list", r -> page(b, b.table("news"), r.param("item")));
        // the server knows no contacts (they live in the IM service): a user's circle holds the user's own posts
        b.on("url_get_friend_news_list", r -> page(b, b.select("news", "userid", r.user().optString("uid")), r.param("item")));
        b.on("url_get_user_news", r -> page(b, b.select("news", "userid", r.param("userid")), r.param("item")));
        b.on("url_get_news", r -> {
            JSONObject news = news(b, r.param("id"));
            Backend.put(news, "view_count", news.optInt("view_count") + 1);
            return row(b, news);
        });
        b.on("url_get_news_comments", r -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject comment : Backend.page(b.select("comments", "newsid", r.param("id")), r.param("item"), PAGE)) {
                JSONObject user = b.find("users", "uid", comment.optString("userid"));
                rows.add(Backend.object("id", comment.optString("id"), "userid", comment.optString("userid"),
                        "name", user == null ? "" : user.optString("name"), "photo", user == null ? "" : user.optString("userphoto"),
                        "content", comment.optString("content"), "time", comment.optString("time")));
            }
            return Backend.object("pageitem", rows.size(), "item", Backend.array(rows));
        });
        b.on("url_send_news_comments", r -> {
            JSONObject user = r.user();
            news(b, r.param("id"));
            return b.insert("comments", Backend.object("newsid", r.param("id"), "userid", user.optString("uid"),
                    "content", r.param("content"), "time", now())).optString("id");
        });
        // only the author of a comment may delete it
        b.on("url_delete_news_comments", r -> {
            JSONObject user = r.user();
            JSONObject comment = b.find("comments", "id", r.param("id"));
            if (comment == null) {
                throw new Backend.Refusal("201");
            }
            if (!comment.optString("userid").equals(user.optString("uid"))) {
                throw new Backend.Refusal("203");
            }
            b.table("comments").remove(comment);
            return "";
        });
    }

    private static JSONObject news(Backend b, String id) throws Backend.Refusal {
        JSONObject news = b.find("news", "id", id);
        if (news == null) {
            throw new Backend.Refusal("201");
        }
        return news;
    }

    private static JSONObject page(Backend b, List<JSONObject> news, String item) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject n : Backend.page(news, item, PAGE)) {
            rows.add(row(b, n));
        }
        return Backend.object("pageitem", rows.size(), "item", Backend.array(rows));
    }

    /** A post as the lists read it: its author's name and photo, the views and the comments counted. */
    private static JSONObject row(Backend b, JSONObject news) {
        JSONObject user = b.find("users", "uid", news.optString("userid"));
        return Backend.object("id", news.optString("id"), "userid", news.optString("userid"),
                "name", user == null ? "" : user.optString("name"), "photo", user == null ? "" : user.optString("userphoto"),
                "desc", news.optString("desc"), "time", news.optString("time"), "view_count", news.optInt("view_count"),
                "comment_count", b.select("comments", "newsid", news.optString("id")).size(),
                "photos", news.optJSONArray("photos"));
    }

    /** The time as the app reads it: "yyyy-MM-dd HH:mm:ss" in UTC+8. */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return format.format(new Date());
    }
}
