/*
 * Pairs an sdk_event row id with its stored body, so an upload can delete everything up to the
 * last id it sent.
 */
package com.data.link.sdk.report.cache;

/**
 * sdk_event 表中的一条事件：行 id 与事件 JSON
 */
public final class EventRecord {
    public final long eventId;
    public final String json;

    public EventRecord(long eventId, String json) {
        this.eventId = eventId;
        this.json = json;
    }
}
