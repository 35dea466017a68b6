/*
 * Sends one HTTP DELETE on an AsyncTask background thread with the com.squareup.okhttp client and
 * hands the outcome to a DeleteResultCallback on the UI thread. doInBackground passes the execute
 * arguments to deleteRequest, which stores the response body, headers and code in fields.
 * onPostExecute then reads those fields through deliverResult. Each instance serves one request,
 * since AsyncTask runs a task only once.
 */
package com.zenvivio.liborbwebiot;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class DeleteRequestTask extends AsyncTask {

    /**
     * Fixed for the life of the class; when true, the URL, header names, status code and body are
     * logged.
     */
    private final static boolean debug = ZenvivioIOTManager.DEBUG;

    private final String tag = getClass().getSimpleName();

    private DeleteResultCallback callback = null;
    private String responseBody = null;
    private Headers responseHeaders = null;
    private String extraInfo = null;
    /**
     * Stays -1, with body and headers null, when the call throws an IOException before any
     * response arrives.
     */
    private int responseCode = -1;

    public interface DeleteResultCallback {
        void onComplete(boolean result, String response, Headers headers, int code);
    }

    public DeleteRequestTask(DeleteResultCallback c) {
        callback = c;
    }

    /***
     * Use HTTP delete to send a request.
     * @param params
     *  0 - url      http(s)://......
     *  1 - ctk      client token
     *  2 - utk      user token
     *  3 - data     json data
     * @return whether the request succeeded
     */
    protected Boolean deleteRequest(String... params) {

        Boolean result = false;

        // Fewer than three arguments returns false without a network call. A fourth argument, when
        // present, is sent as a JSON body.
        if (params == null || params.length < 3) {
            return result;
        }

        final String url = params[0];
        final String ctk = params[1];
        final String utk = params[2];
        final String data = params.length > 3 ? params[3] : null;

        OkHttpClient client = new OkHttpClient();
        Request request;
        RequestBody body;

        if (DeleteRequestTask.debug) {
            Log.v(tag, "DELETE: " + url);
        }

        body = data == null ? null : RequestBody.create(MediaType.parse("application/json; charset=utf-8"), data);

        // The interceptor adds both token headers to each request that goes over the network.
        // Without a client token neither header is sent, even if a user token is given.
        if (ctk != null) {
            client.networkInterceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request r = chain.request().newBuilder()
                            .addHeader("Zenvivio-CTK", ctk)
                            .addHeader("Zenvivio-UTK", utk)
                            .build();
                    if (DeleteRequestTask.debug) {
                        Log.v(tag, "Headers " + r.headers().names());
                    }
                    return chain.proceed(r);
                }
            });
        }

        client.setConnectTimeout(30, TimeUnit.SECONDS);

        // With no data the DELETE carries no body.
        request = body == null ?
                new Request.Builder().delete()
                        .url(url)
                        .build() :
                new Request.Builder().delete(body)
                        .url(url)
                        .build();

        try {
            Response response = client.newCall(request).execute();
            responseHeaders = response.headers();
            // string() reads the whole body into memory and closes it.
            responseBody = response.body().string();
            responseCode = response.code();

            if (DeleteRequestTask.debug) {
                Log.v(tag, "Response: " + responseCode);
            }

            if (DeleteRequestTask.debug) {
                Log.v(tag, "Response: " + responseBody);
            }

            // isSuccessful is true only for codes 200 to 299. A 404 still fills body, headers and
            // code but reports false.
            result = response.isSuccessful();
        } catch (IOException ex) {
            Log.v(tag, "IOException: " + ex.toString());
            result = false;
        }

        return result;
    }

    /**
     * Runs on the UI thread through onPostExecute, after the background run has filled the
     * response fields.
     */
    protected void deliverResult(Boolean result) {
        if (callback != null)
            callback.onComplete(result, responseBody, responseHeaders, responseCode);

        super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return deleteRequest((String[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Boolean) result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
