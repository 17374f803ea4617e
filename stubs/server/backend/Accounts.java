/*
 * Registers the account calls on the backend; each handler reads request fields, looks rows up in
 * the in-memory users table, and either returns a result or throws a Refusal whose status string
 * the app tests. A phone gets a code from sendCode before registration, a password reset or a
 * number change, and takeCode consumes that code on its first match. Login stores a fresh random
 * token on the user, which the token-based calls such as the phone change then use to find them.
 */
package backend;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Accounts: codes, registration, login, passwords, phone number, profile, feedback. */
public class Accounts {

    static void register(Backend b) {
        // a code for a phone that is not registered yet (registration, new phone number)
        b.on("url_enrol_checkUser", r -> {
            if (b.find("users", "username", r.param("username")) != null) {
                throw new Backend.Refusal("201");
            }
            b.sendCode(r.param("username"));
            return "";
        });
        b.on("url_user_register", r -> {
            String phone = r.param("username");
            if (b.find("users", "username", phone) != null) {
                throw new Backend.Refusal("201");
            }
            if (!b.takeCode(phone, r.param("codeidentity"))) {
                throw new Backend.Refusal("300");
            }
            createUser(b, phone, r.param("password"));
            return "";
        });
        b.on("url_login_user", r -> {
            JSONObject user = b.find("users", "username", r.param("username"));
            if (user == null) {
                throw new Backend.Refusal("-300");
            }
            if (!user.optString("password").equals(r.param("password"))) {
                throw new Backend.Refusal("-200");
            }
            Backend.put(user, "token", UUID.randomUUID().toString());
            return encoded(user);
        });
        // type 3: a code to reset a forgotten password; 2: reset it with the code; 1: change it with the old one
        b.on("url_request_resetPwd", r -> {
            String type = r.param("type");
            JSONObject user = "1".equals(type) ? b.find("users", "uid", r.param("userid"))
                    : b.find("users", "username", r.param("username"));
            if ("1".equals(type)) {
                if (user == null || !user.optString("password").equals(r.param("oldpassword"))) {
                    throw new Backend.Refusal("203");
                }
            } else if (user == null) {
                throw new Backend.Refusal("204");
            } else if ("3".equals(type)) {
                b.sendCode(r.param("username"));
                return "";
            } else if (!b.takeCode(r.param("username"), r.param("validatecode"))) {
                throw new Backend.Refusal("303");
            }
            if (r.param("newpassword").length() < 6 || r.param("newpassword").length() > 16) {
                throw new Backend.Refusal("207");
            }
            Backend.put(user, "password", r.param("newpassword"));
            return "";
        });
        b.on("url_change_phone_number", r -> {
            JSONObject user = r.user();
            String phone = r.param("phonenumber");
            if (b.find("users", "username", phone) != null) {
                throw new Backend.Refusal("201");
            }
            if (!b.takeCode(phone, r.param("code"))) {
                throw new Backend.Refusal("301");
            }
            Backend.put(user, "username", phone);
            Backend.put(user, "phone", phone);
            return "";
        });
        b.on("url_get_userinfo", r -> {
            String uid = r.param("uid").isEmpty() ? r.param("userid") : r.param("uid");
            JSONObject user = b.find("users", "uid", uid);
            if (user == null) {
                throw new Backend.Refusal("-300");
            }
            // by type: the fields of the user's personal, enterprise or 三农 profile
            JSONObject info = open(user);
            JSONObject profile = Profiles.profile(b, user, r.param("type"));
            for (String field : new String[] {"name", "userphoto", "intro", "shopdesc", "keywords", "address", "lat", "lng", "photos"}) {
                Backend.put(info, field, profile.opt(field));
            }
            return info;
        });
        b.on("url_add_suggest", r -> b.insert("suggests",
                Backend.object("suggest", r.param("suggest"), "phone", r.param("phone"))).optString("id"));
    }

    /** A new account of a phone, as registration makes it. */
    public static JSONObject createUser(Backend b, String phone, String password) {
        JSONObject user = b.insert("users", Backend.object("username", phone, "phone", phone, "password", password,
                "name", phone, "token", "", "userphoto", "", "intro", "", "address", "", "lat", "", "lng", "",
                "keywords", "", "shopdesc", "", "type", "1", "photos", new org.json.JSONArray()));
        return Backend.put(user, "uid", user.optString("id"));
    }

    /** The user object as the app reads it: all but the password. */
    static JSONObject open(JSONObject user) {
        JSONObject copy = Backend.object();
        for (java.util.Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("password")) {
                Backend.put(copy, key, user.opt(key));
            }
        }
        return copy;
    }

    /** Login results are URL-decoded by their callers. */
    static String encoded(JSONObject user) {
        return URLEncoder.encode(open(user).toString(), StandardCharsets.UTF_8);
    }
}
