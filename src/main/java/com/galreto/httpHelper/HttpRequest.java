/*
 * Mutable holder for one HTTP request: method, URL, headers, body bytes, file paths to upload, the
 * caller's id and the callback that receives the result. HttpTask reads these fields. Setters
 * store the given references as they are, so later changes to a passed map or list show through.
 */
package com.galreto.httpHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class HttpRequest {
    public enum Method { GET , POST , UPDATE , DELETE }

    private String URL;
    /**
     * Stays -1 unless setId is called.
     */
    private int Id = -1;
    private Method method;
    private HashMap<String, String> headers;
    private byte[] postData;
    private ArrayList<String> fileNames;
    private RequestCallback callback;

    public HttpRequest(Method method, String URL) {
        this.method = method;
        this.URL = URL;
    }

    /**
     * Leaves headers and callback null and Id at -1; setHeaders, setCallback and setId supply
     * them.
     */
    public HttpRequest(Method method, String URL, byte[] postData , ArrayList<String> fileNames , int id ) {
        this.method = method ;
        this.URL = URL ;
        this.postData = postData ;
        this.fileNames =fileNames;
        Id = -1;
    }

    /**
     * Gives the enum constant's name, e.g. "POST", which HttpTask hands to setRequestMethod.
     */
    public String getMethodString(){
        return method.toString();
    }

    public RequestCallback getCallback() { return callback; }
    public ArrayList<String> getFileNames() { return fileNames; }
    public HashMap<String, String> getHeaders() { return headers; }

    public int getId() { return Id; }

    public Method getMethod() { return method; }

    public byte[] getPostData() { return postData; }

    public String getURL() { return URL; }

    public void setCallback(RequestCallback callback) { this.callback = callback; }

    public void setFileNames(ArrayList<String> fileNames) { this.fileNames = fileNames; }

    public void setHeaders(HashMap<String, String> headers) { this.headers = headers; }

    public void setId(int id) { Id = id; }

    public void setMethod(Method method) { this.method = method; }

    public void setPostData(byte[] postData) { this.postData = postData; }

    public void setURL(String URL) { this.URL = URL; }

    public interface RequestCallback{
        void onResponse(HttpResponse httpResponse);
        void OnFail(int code);
    }
}
