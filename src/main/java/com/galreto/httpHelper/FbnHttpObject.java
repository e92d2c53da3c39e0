/*
 * Singleton bridge that lets native code issue HTTP requests. addHeader and addFileName add to the
 * singleton's pending header map and file list. GetJNI or PostJNI then builds an HttpRequest from
 * them, runs it on a new HttpTask and starts fresh collections, so headers and files must be added
 * before the call that should carry them. Results return through the native Response with the body
 * and request id, or through Fail.
 */
package com.galreto.httpHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class FbnHttpObject {
    private HashMap<String, String> headers = new HashMap<>();
    private ArrayList<String> files = new ArrayList<>();
    public interface ResponseCallback {
        void onResponse(int replyType);
        void onFail(int code);
    }
    public static void addHeader(String key, String value) {
        getInstance().headers.put(key, value);
    }
    public static void addFileName(String fileName) {
        getInstance().files.add(fileName);
    }
    public  static void PostJNI(int id, String URL, String PostData){
        // getBytes encodes with the platform default charset.
        byte[] post = PostData.getBytes();
        getInstance().post(URL, post,id);
    }
    public  static void GetJNI(int id, String URL){
        getInstance().get(URL, id);
    }
    public void get(String URL, int Id) {
        HttpRequest request = new HttpRequest(HttpRequest.Method.GET, URL);
        request.setHeaders(headers);
        request.setCallback(onResponseCallback());
        request.setFileNames(files);
        request.setId(Id);
        new HttpTask().execute(request);
        // Fresh collections replace the old ones rather than clearing them, because the queued
        // request still holds the old references and the background task reads them later.
        headers = new HashMap<>();
        files = new ArrayList<>();
    }
    public void post(String URL, byte[] postData, int Id) {
        HttpRequest request = new HttpRequest(HttpRequest.Method.POST, URL);
        request.setHeaders(headers);
        request.setPostData(postData);
        request.setFileNames(files);
        request.setCallback(onResponseCallback());
        request.setId(Id);
        new HttpTask().execute(request);
        headers = new HashMap<>();
        files = new ArrayList<>();
    }

    public native void Response(byte[] response, int Id);
    public native void Fail(int Id);

    private HttpRequest.RequestCallback onResponseCallback() {
        return new HttpRequest.RequestCallback() {
            @Override
            public void onResponse(HttpResponse httpResponse) {
                getInstance().Response(httpResponse.getResponse(), httpResponse.getId());
            }

            @Override
            public void OnFail(int code) {
                // HttpTask passes the request id as this code, so native Fail receives the id of
                // the failed request.
                Fail(code);
            }
        };
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static FbnHttpObject ourInstance = new FbnHttpObject();



    public static FbnHttpObject getInstance() {
        return ourInstance;
    }

    private FbnHttpObject() {
    }
}
