package com.talrarex.tmi.model;

/**
 * A region of the region picker: a province, city, area or country, by the id and name the server sends; id -1 is
 * the picker's own "不限" row.
 */
public class AddressModel {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
