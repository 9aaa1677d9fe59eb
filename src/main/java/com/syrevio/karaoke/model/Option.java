/*
 * Plain data holder for one row of the update list, with a fixed id, name and value. Both flags
 * start false, so a new option is neither ticked nor being downloaded.
 */
package com.syrevio.karaoke.model;

/**
 * A row of the update list: visible means ticked, show means being downloaded.
 */
public class Option {
    /**
     * UpdateAdapter.setItemSelected finds rows by this id and stops at the first match when ids
     * repeat.
     */
    private int id;
    private String name;
    private String value;
    private boolean visible;
    private boolean show;

    public Option(int id, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
