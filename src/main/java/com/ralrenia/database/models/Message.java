package com.ralrenia.database.models;

/**
 * A stored message named by its local row key, as DatabaseHelper.deleteNote takes it.
 */
public class Message {

    private final int id;

    public Message(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
