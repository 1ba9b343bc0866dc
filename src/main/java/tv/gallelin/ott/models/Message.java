/*
 * Read-only message record; every field is set once in the constructor and then exposed through
 * getters.
 */
package tv.gallelin.ott.models;

public class Message {
    private String subject;
    private String message;
    private String date;
    private long id;
    private int read;

    public Message(long id, String subject, String message, String date, int read) {
        this.subject = subject;
        this.message = message;
        this.date = date;
        this.id = id;
        this.read = read;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public long getId() { return id; }

    /**
     * Returns the read value passed to the constructor unchanged, as an int. The meaning of its
     * values is decided by the code that builds and reads messages.
     */
    public int isUnread() { return read; }
}
