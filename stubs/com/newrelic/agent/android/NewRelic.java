/*
 * Stand-in for the New Relic Android agent (not served by any package registry here): the members the app
 * calls. The agent's monitoring is not rebuilt; start() only records that the agent was configured.
 */
package com.newrelic.agent.android;

import android.content.Context;

public final class NewRelic {

    private static String interactionName;
    private static boolean started;

    private final String applicationToken;
    private int logLevel;
    private boolean crashReportingEnabled;

    private NewRelic(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public static NewRelic withApplicationToken(String applicationToken) {
        return new NewRelic(applicationToken);
    }

    public NewRelic withLogLevel(int level) {
        logLevel = level;
        return this;
    }

    public NewRelic withCrashReportingEnabled(boolean enabled) {
        crashReportingEnabled = enabled;
        return this;
    }

    public void start(Context context) {
        started = applicationToken != null;
    }

    public static boolean isStarted() {
        return started;
    }

    public static void setInteractionName(String name) {
        interactionName = name;
    }
}
