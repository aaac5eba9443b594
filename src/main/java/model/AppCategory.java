/*
 * A style category with id, name and code, readable only through getters.
 */
package model;

import java.io.Serializable;

/**
 * 风格
 */
public class AppCategory implements Serializable {
    private int id;
    private String name;
    private String code;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
