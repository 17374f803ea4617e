/*
 * Holds the server's user fields as strings, filled by init from a JSON object, and is written
 * whole to a file by Java serialization. Every field starts as an empty string and photos as an
 * empty list, so the getters return no null unless a setter was given one.
 */
package com.talrarex.tmi.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The logged-in user as the server's user object gives it; AppCfg keeps it between starts.
 */
public class UserBean implements Serializable {

    /**
     * Fixed, so files written by earlier builds still read back while the fields stay compatible.
     * An incompatible change makes readObject fail, and AppCfg then starts with no user.
     */
    private static final long serialVersionUID = 1L;

    private String uid = "";
    private String userName = "";
    private String phone = "";
    private String name = "";
    private String token = "";
    private String userPhoto = "";
    private String intro = "";
    private String address = "";
    private String lat = "";
    private String lng = "";
    private String keywords = "";
    private String shopdesc = "";
    private String type = "";
    private String nickName = "";
    private String sex = "";
    private String company = "";
    private String department = "";
    private String position = "";
    private String email = "";
    private List<Map> photos = new ArrayList<Map>();

    /**
     * Copies each key into its field. optString gives an empty string for an absent key, so
     * missing fields become "" instead of throwing, and only the photos loop can throw.
     */
    public void init(JSONObject jo) throws Exception {
        uid = jo.optString("uid");
        userName = jo.optString("username");
        phone = jo.optString("phone");
        name = jo.optString("name");
        token = jo.optString("token");
        userPhoto = jo.optString("userphoto");
        intro = jo.optString("intro");
        address = jo.optString("address");
        lat = jo.optString("lat");
        lng = jo.optString("lng");
        keywords = jo.optString("keywords");
        shopdesc = jo.optString("shopdesc");
        type = jo.optString("type");
        nickName = jo.optString("nickname");
        sex = jo.optString("sex");
        company = jo.optString("company");
        department = jo.optString("department");
        position = jo.optString("position");
        email = jo.optString("email");
        // A fresh list on each call, so photos from an earlier init never mix with these.
        photos = new ArrayList<Map>();
        JSONArray array = jo.optJSONArray("photos");
        // A missing or non-array photos key makes array null, so the loop runs zero times and the
        // list stays empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            Map<String, String> photo = new HashMap<String, String>();
            // getString throws if an entry lacks id or url. The exception leaves init with the
            // fields above already replaced and with the photos added so far.
            photo.put("id", array.getJSONObject(i).getString("id"));
            photo.put("url", array.getJSONObject(i).getString("url"));
            photos.add(photo);
        }
    }

    public String getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setShopdesc(String shopdesc) {
        this.shopdesc = shopdesc;
    }

    public String getType() {
        return type;
    }

    public String getNickName() {
        return nickName;
    }

    public String getSex() {
        return sex;
    }

    public String getCompany() {
        return company;
    }

    public String getDepartment() {
        return department;
    }

    public String getPosition() {
        return position;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the list itself, so a caller's changes alter this user and what AppCfg's save
     * writes.
     */
    public List<Map> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Map> photos) {
        this.photos = photos;
    }

    /** The avatar URL: the same as getUserPhoto. */
    public String getPhoto() {
        return userPhoto;
    }
}
