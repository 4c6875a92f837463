package app.api2;

import app.core.Logger2;

import g1.p_2;

/*Custom Success Listener of Text request*/
class TextSuccessListener implements p_2.b_2 {
    final ApiRequest owner;
    final String[] result;
    final Boolean[] finished;

    TextSuccessListener(ApiRequest owner, String[] result, Boolean[] finished) {
        this.owner = owner;
        this.result = result;
        this.finished = finished;
    }

    @Override
    public void a(Object response) {
        onTextResponse((String) response);
    }

    public void onTextResponse(String response) {
        Logger2.log(response);
        result[0] = response;
        finished[0] = false;
    }
}
