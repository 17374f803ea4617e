package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

/**
 * A user's profile of a role, by type: "1" personal, the user's own row; "2" enterprise and "3" 三农, the user's row
 * of the table "shops" of that type, or else, until the first save of that role makes one from them, the user's own
 * fields: name, avatar (userphoto), intro, shop text, keywords, address, place and photos, each with its id and url.
 * A save keeps the photos whose ids come in "fileid", drops the others and adds the uploaded ones.
 */
public class Profiles {

    static final String[] FIELDS = {"name", "intro", "shopdesc", "keywords", "address", "lat", "lng"};

    static void register(Backend b) {
        b.on("url_update_person_info", r -> {
            JSONObject profile = own(b, r.user(), r.param("type"));
            for (String field : FIELDS) {
                Backend.put(profile, field, r.param(field));
            }
            List<String> kept = Arrays.asList(r.param("fileid").split(","));
            JSONArray photos = new JSONArray();
            JSONArray old = profile.optJSONArray("photos");
            for (int i = 0; old != null && i < old.length(); i++) {
                if (kept.contains(old.optJSONObject(i).optString("id"))) {
                    photos.put(old.optJSONObject(i));
                }
            }
            for (String url : r.files().values()) {
                photos.put(Backend.object("id", b.insert("photos", Backend.object("url", url)).optString("id"), "url", url));
            }
            Backend.put(profile, "photos", photos);
            return "";
        });
        b.on("url_upload_avatar", r -> {
            String url = r.files().get("file");
            if (url == null) {
                throw new Backend.Refusal("201");
            }
            Backend.put(own(b, r.user(), r.param("usertype")), "userphoto", url);
            return "";
        });
    }

    /** The user's profile of the type as it is shown (the part of People). */
    public static JSONObject profile(Backend b, JSONObject user, String type) {
        return People.part(b, user, type);
    }

    /** The profile of the type to change: a role's own row, made from the user's fields when there is none yet. */
    private static JSONObject own(Backend b, JSONObject user, String type) {
        JSONObject profile = profile(b, user, type);
        if (profile != user || (!type.equals("2") && !type.equals("3"))) {
            return profile;
        }
        JSONArray photos = new JSONArray();
        for (int i = 0; user.optJSONArray("photos") != null && i < user.optJSONArray("photos").length(); i++) {
            photos.put(user.optJSONArray("photos").opt(i));
        }
        JSONObject shop = Backend.object("userid", user.optString("uid"), "type", type, "userphoto", user.optString("userphoto"),
                "photos", photos);
        for (String field : FIELDS) {
            Backend.put(shop, field, user.optString(field));
        }
        return b.insert("shops", shop);
    }
}
