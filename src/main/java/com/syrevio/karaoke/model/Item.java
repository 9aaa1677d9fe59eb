package com.syrevio.karaoke.model;

/**
 * A particle point: position on a 1080 px wide screen, bubble type (1 to 3) and start delay.
 */
public class Item {
    private int x;
    private int y;
    private int type;
    private int delay;

    public Item(int x, int y, int type, int delay) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.delay = delay;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getType() {
        return type;
    }

    public int getDelay() {
        return delay;
    }
}
