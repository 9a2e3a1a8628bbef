/*
 * Stand-in of the host platform's API: only the members that this code calls (see README, stubs/).
 */
package com.ralnoro.services.events;

/** Makes events of the platform's event broker. */
public class EventFactory {
    public EventInterface newEvent(final String name) {
        return new EventInterface() {
            private String identity = "", user = "", from = "", body = "", responseType = "";
            private int priority;

            public void setIdentity(String identity) {
                this.identity = identity;
            }

            // Only the name is kept in this stub. The password and domain are dropped and never
            // reach the serialized event.
            public void setCredentials(String name, String password, String domain) {
                this.user = name;
            }

            public void setPriority(int priority) {
                this.priority = priority;
            }

            public void setResponseType(String type) {
                this.responseType = type;
            }

            public void setFrom(String from) {
                this.from = from;
            }

            public void setBody(String body) {
                this.body = body;
            }

            public Object serialize(int format) {
                return "<Event Name=\"" + name + "\" Identity=\"" + identity + "\" User=\"" + user + "\" From=\"" + from
                        + "\" Priority=\"" + priority + "\" ResponseType=\"" + responseType + "\"><Body>" + body
                        + "</Body></Event>";
            }
        };
    }
}
