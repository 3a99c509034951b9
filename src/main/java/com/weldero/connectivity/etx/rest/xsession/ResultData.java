package com.weldero.connectivity.etx.rest.xsession;

// launch outcome passed from the session event listener to the waiting launch loop
class ResultData {
    boolean error;
    String data;

    ResultData(boolean error, String data) {
        this.error = error;
        this.data = data;
    }
}
