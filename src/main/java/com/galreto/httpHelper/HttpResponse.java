/*
 * Result of one request as HttpTask builds it: the status code, the body bytes, and the
 * originating request's callback and id, so onPostExecute can route the result back to its caller.
 */
package com.galreto.httpHelper;

public class HttpResponse {
    private int responseCode;
    private byte[] response;
    private HttpRequest.RequestCallback callback;
    private int id;

    public HttpResponse(int responseCode, byte[] response, HttpRequest.RequestCallback callback , int id) {
        this.responseCode = responseCode;
        this.response = response;
        this.callback = callback;
        this.id = id;
    }

    /**
     * Leaves responseCode at 0, which onPostExecute treats as failure because it is not 200.
     */
    public HttpResponse() { }

    public HttpRequest.RequestCallback getCallback() { return callback; }
    public int getId() { return id; }
    public byte[] getResponse() { return response; }
    public int getResponseCode() { return responseCode; }

    public void setCallback(HttpRequest.RequestCallback callback) { this.callback = callback; }
    public void setId(int id) { this.id = id; }
    public void setResponse(byte[] response) { this.response = response; }
    public void setResponseCode(int responseCode) { this.responseCode = responseCode; }
}
