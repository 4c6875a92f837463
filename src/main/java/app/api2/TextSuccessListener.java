/*
 * Success listener for sendText: it puts the reply text in result[0] and clears finished, so
 * fetchList parses it once the text is non-empty.
 */
package app.api2;
import com.android.volley.Response;

import app.core.Logger2;


/*Custom Success Listener of Text request*/
class TextSuccessListener implements Response.Listener {
    final ApiRequest owner;
    final String[] result;
    final Boolean[] finished;

    TextSuccessListener(ApiRequest owner, String[] result, Boolean[] finished) {
        this.owner = owner;
        this.result = result;
        this.finished = finished;
    }

    @Override
    public void onResponse(Object response) {
        onTextResponse((String) response);
    }

    /**
     * An empty reply leaves result at "", so the wait runs to its limit.
     */
    public void onTextResponse(String response) {
        Logger2.log(response);
        result[0] = response;
        finished[0] = false;
    }
}
