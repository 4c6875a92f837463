package app.api2;

import app.core.Logger2;

import g1.p_2;

/*Custom Success Listener of Text request*/
class PlainSuccessListener implements p_2.b_2 {
    final ApiRequest owner;
    final String[] result;
    final Boolean[] finished;

    PlainSuccessListener(ApiRequest owner, String[] result, Boolean[] finished) {
        this.owner = owner;
        this.result = result;
        this.finished = finished;
    }

    @Override
    public void a(Object response) {
        onPlainResponse((String) response);
    }

    public void onPlainResponse(String response) {
        Logger2.log(response);
        result[0] = response;
        finished[0] = false;
    }
}
