/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.events;

/** An event of the platform's event broker. */
public interface EventInterface extends java.io.Serializable {
    void setIdentity(String identity);

    void setCredentials(String name, String password, String domain);

    void setPriority(int priority);

    void setResponseType(String type);

    void setFrom(String from);

    void setBody(String body);

    /** The event as XML (format 0). */
    Object serialize(int format);
}
