package com.syrevio.karaoke.model;

/**
 * A server answer: the result flag and the text (a link) that came with it.
 */
public class StatusMessage {
    private boolean success;
    private String message;

    public StatusMessage(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
