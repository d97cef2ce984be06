/*
 * Subclasses implement build by calling buildApi with their method name and params JSON. The
 * client calls build once per send with a new id, then reads getMethod and getBody.
 */
package com.lorreno.opensdk.api.client;

/**
 * A call of the platform's open API. build fills in the method and the body through buildApi;
 * LCOpenSDK_Api then sends the body and reads the reply into createResponse().
 */
public abstract class BaseRequest {

    private String method;
    private String body;
    private String flag;

    public abstract boolean build(int nId);

    public abstract BaseResponse createResponse();

    /**
     * Keeps the method and the body {"id":"<nId>","params":<paramsJson>} for the client. The flag
     * is kept as given.
     */
    public boolean buildApi(String method, String paramsJson, int nId, String flag) {
        this.method = method;
        this.flag = flag;
        // paramsJson is inserted verbatim, so it must itself be JSON, and the id is written as a
        // string. Example: nId 7 and {"token":"t"} give {"id":"7","params":{"token":"t"}}.
        this.body = "{\"id\":\"" + nId + "\",\"params\":" + paramsJson + "}";
        return true;
    }

    /**
     * Null until build has run.
     */
    public String getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }
}
