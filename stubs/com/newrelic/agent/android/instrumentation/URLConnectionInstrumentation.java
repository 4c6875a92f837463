/* Stand-in for the New Relic agent's URLConnection wrapper (the agent is not served here). */
package com.newrelic.agent.android.instrumentation;

import java.net.URLConnection;

public final class URLConnectionInstrumentation {

    private URLConnectionInstrumentation() {
    }

    public static URLConnection openConnection(URLConnection connection) {
        // Returned as is; the agent wraps HTTP connections to record them.
        return connection;
    }
}
