/*
 * Lists the event types; TRACK is the only one, and it is sent with the type text track.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.internal.beans;

public enum EventType {
    TRACK("track");

    /** Sent as the event's type. */
    private final String eventType;

    EventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}
