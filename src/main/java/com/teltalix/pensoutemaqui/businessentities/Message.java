/*
 * Holds one message, naming each side by a user id, a temp user id and a display name, with the
 * text and creation date. Every field is a string, so the date is stored as text and not parsed
 * here.
 */
package com.teltalix.pensoutemaqui.businessentities;

public class Message {

    public String id;
    public String fromUser;
    public String fromTempUser;
    public String toUser;
    public String toTempUser;
    public String text;
    public String dateCreate;
    public String fromName;
    public String toName;

    /**
     * Copies each argument into the field of the same name without checks, so any field may end up
     * null.
     */
    public Message(String id, String fromUser, String fromTempUser, String toUser, String toTempUser, String text, String dateCreate, String fromName, String toName) {
        this.id = id;
        this.fromUser = fromUser;
        this.fromTempUser = fromTempUser;
        this.toUser = toUser;
        this.toTempUser = toTempUser;
        this.text = text;
        this.dateCreate = dateCreate;
        this.fromName = fromName;
        this.toName = toName;
    }

    /**
     * Leaves every field null, for code that sets the public fields afterwards.
     */
    public Message() {

    }
}
