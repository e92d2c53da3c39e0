/*
 * Runs one HttpRequest on an AsyncTask background thread with HttpURLConnection and 10-second
 * connect and read timeouts. onPostExecute then runs on the main thread and calls onResponse for
 * status 200, or OnFail with the request id otherwise. When file names are given, the body is
 * multipart/form-data: each key=value pair of the post data becomes a text part, each non-empty
 * file path a binary part, then a closing boundary. Without files, the post data bytes are sent
 * unchanged. Any exception leaves the prefilled response with code 0, so the request counts as
 * failed.
 */
package com.galreto.httpHelper;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpTask extends AsyncTask<HttpRequest, String, HttpResponse> {

    @Override
    protected HttpResponse doInBackground(HttpRequest... request) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        HttpURLConnection urlConnection = null;
        HttpResponse httpResponse = new HttpResponse();
        // Callback and id are copied onto the default response before the try, so a failure inside
        // it still reaches the caller's OnFail with the right id.
        HttpRequest httpRequest = request[0];
        int Id = httpRequest.getId();
        httpResponse.setCallback(httpRequest.getCallback());
        httpResponse.setId(Id);
        try {
            if (httpRequest == null) throw new Exception();
            if (httpRequest.getURL() == null) throw new Exception();
            if (httpRequest.getMethod() == null) throw new Exception();
            List<String> fileNames = httpRequest.getFileNames() ;
            boolean hasFile = !fileNames.isEmpty();
            URL url = new URL(httpRequest.getURL());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            if (httpRequest.getMethodString() == "POST") urlConnection.setDoOutput(true);

            if (httpRequest.getHeaders() != null)
                for (Map.Entry<String, String> entry : httpRequest.getHeaders().entrySet())
                    urlConnection.addRequestProperty(entry.getKey(), entry.getValue());

            urlConnection.setRequestMethod(httpRequest.getMethodString());
            // Fixed boundary: each part starts with "--" plus this string, and the body ends with
            // it wrapped in "--" on both sides.
            String HEADER_STRING = "__---------------" ;
            if(hasFile) {
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + HEADER_STRING);
            }
            if (httpRequest.getPostData() != null || hasFile) {
                if(hasFile){
                    // With attachments the "key=value&..." post data is sent as multipart text parts;
                    // without post data only the files are sent
                    byte[] postData = httpRequest.getPostData();
                    // For example "a=1&b=2" yields text parts named a and b; null or empty post
                    // data yields none, so only files are sent.
                    String[] data = postData == null || postData.length == 0 ? new String[0] : (new String(postData)).split("&");
                    for (String single : data){
                        // Each pair needs an "=", the value being all after the first; otherwise
                        // postDataRaw[1] throws and the request fails.
                        String postDataRaw [] = single.split("=", 2);
                        outputStream.write("--".getBytes());
                        outputStream.write(HEADER_STRING.getBytes());
                        outputStream.write("\r\n".getBytes());
                        outputStream.write(("Content-Disposition: form-data; name=\"" + postDataRaw[0]+"\"").getBytes());
                        outputStream.write("\r\n".getBytes());
                        outputStream.write(("Content-Type: text/plain").getBytes());
                        outputStream.write("\r\n".getBytes());
                        outputStream.write("\r\n".getBytes());
                        outputStream.write(postDataRaw[1].getBytes());
                        outputStream.write("\r\n".getBytes());
                    }
                    int index = 0 ;
                    for (String fileName : fileNames){
                        // index counts every entry, including empty paths, so for ["", "/x/y.png"]
                        // the single file part is named attached_file_2.
                        index ++;
                        if(!fileName.isEmpty()) {
                            outputStream.write("--".getBytes());
                            outputStream.write(HEADER_STRING.getBytes());
                            outputStream.write("\r\n".getBytes());
                            int lastSlash = fileName.lastIndexOf('/');
                            int lastPoint = fileName.lastIndexOf('.');
                            String uploadedFileName = "attached_file_"+(index) ;
                            // The filename is the text after the last '/', e.g. "/data/img.png"
                            // gives "img.png"; with no slash lastIndexOf returns -1 and the whole
                            // path is used.
                            outputStream.write(("Content-Disposition: form-data; name=\""+uploadedFileName+"\"; filename=\""+fileName.substring(lastSlash+1)+"\"").getBytes());
                            outputStream.write("\r\n".getBytes());
                            outputStream.write(("Content-Type: application/octet-stream").getBytes());
                            outputStream.write("\r\n".getBytes());
                            outputStream.write("Content-Transfer-Encoding: binary".getBytes());
                            outputStream.write("\r\n".getBytes());
                            outputStream.write("\r\n".getBytes());

                            File binary = new File(fileName);
                            FileInputStream fileInputStream = new FileInputStream(binary);
                            try {
                                byte[] buffer = new byte[1024];
                                int bytesRead;
                                while ((bytesRead = fileInputStream.read(buffer)) != -1)
                                    outputStream.write(buffer, 0, bytesRead);
                            } finally {
                                fileInputStream.close();
                            }
                            outputStream.write("\r\n".getBytes());
                        }
                    }
                    outputStream.write("--".getBytes());
                    outputStream.write(HEADER_STRING.getBytes());
                    outputStream.write("--".getBytes());

                    // Content-Length is taken from the fully built buffer, so every file is read
                    // into memory before anything is sent.
                    String len = String.valueOf(outputStream.size());
                    urlConnection.addRequestProperty("Content-Length", len);

                } else {
                    outputStream.write(httpRequest.getPostData());
                }
                // A failed write is only printed; the request still goes on to connect and read a
                // response code.
                try {
                    DataOutputStream out = new DataOutputStream(urlConnection.getOutputStream());
                    out.write(outputStream.toByteArray());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            byte[] bytes = null;
            // Non-200 bodies come from the error stream and are stored, but onPostExecute passes a
            // body on only for 200.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                bytes = readStream(urlConnection.getInputStream());
            }
            else {
                bytes = readStream(urlConnection.getErrorStream());
            }
            // Replaces the default code-0 response with the real status code and body.
            httpResponse = new HttpResponse(responseCode, bytes, httpRequest.getCallback(), httpRequest.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return httpResponse;
    }

    /**
     * Reads raw bytes directly from the stream into memory; the BufferedReader is used only to
     * close the stream afterwards.
     */
    private byte[] readStream(InputStream in) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; )
                bo.write(buffer, 0, count);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bo.toByteArray();
    }

    @Override
    protected void onPostExecute(HttpResponse httpResponse) {
        super.onPostExecute(httpResponse);
        // Only exactly 200 counts as success; for example 201 or 204 go to OnFail with the request
        // id.
        if (httpResponse.getResponseCode() == HttpURLConnection.HTTP_OK)
            httpResponse.getCallback().onResponse(httpResponse);
        else
            httpResponse.getCallback().OnFail(httpResponse.getId());
    }
}
