/*
 * Stand-in for com.ansen.http's HttpConfig (no registry here serves it): the settings HTTPCaller
 * uses.
 */
package com.ansen.http.entity;

public class HttpConfig {
    private boolean agent;
    private boolean debug;
    private String tagName = "Http";

    public boolean isAgent() {
        return agent;
    }

    /** Sends the system's http.agent as the User-Agent. */
    public void setAgent(boolean agent) {
        this.agent = agent;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
