/*
 * Creates Retrofit Api instances against a server address that is looked up again on every call,
 * and reads Retrofit response bodies as text. The plain getApi keeps one instance in static fields
 * and rebuilds it only when the looked-up address changes. The Gson and Content-Type variants
 * build a fresh adapter on every call. Because getEndpoint reads the system property each time,
 * changing it redirects later calls.
 */
package com.evtetia.groupup.utils;

import android.content.Context;

import com.evtetia.groupup.R;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;

import timber.log.Timber;

/**
 * Builds the Retrofit 1.9 client for {@link Api}. The paths in Api already start with
 * /Backender/resources, so the RestAdapter endpoint is the bare server address from
 * {@link #getEndpoint(Context)}. Retrofit's default executors are kept: Observable methods run on
 * its http threads, and Response methods block the calling thread.
 */
public class ApiUtil {

    private static final String ENDPOINT_PROPERTY = "groupup.endpoint";

    /**
     * api and apiEndpoint are read and written only inside the synchronized getApi, so the cached
     * instance always belongs to the stored address.
     */
    private static Api api;
    private static String apiEndpoint;

    /**
     * The shared Api with the default Gson converter.
     */
    public static synchronized Api getApi(Context context) {
        String endpoint = getEndpoint(context);
        // Callers that still hold an earlier Api keep using the address it was built with; only
        // later calls get the rebuilt one.
        if (api == null || !endpoint.equals(apiEndpoint)) {
            api = new RestAdapter.Builder()
                    .setEndpoint(endpoint)
                    .build()
                    .create(Api.class);
            apiEndpoint = endpoint;
        }
        return api;
    }

    /**
     * An Api whose responses are converted with the given Gson (custom deserializers).
     */
    public static Api getApi(Context context, Gson gson) {
        // Nothing is cached here: each call builds a new RestAdapter and converter.
        return new RestAdapter.Builder()
                .setEndpoint(getEndpoint(context))
                .setConverter(new GsonConverter(gson))
                .build()
                .create(Api.class);
    }

    /**
     * An Api that sends every request body with the given Content-Type (raw file uploads).
     */
    public static Api getApi(Context context, final String mimeType) {
        return new RestAdapter.Builder()
                .setEndpoint(getEndpoint(context))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        // intercept runs for every request made through this Api, so requests
                        // without a body also carry the header.
                        request.addHeader("Content-Type", mimeType);
                    }
                })
                .build()
                .create(Api.class);
    }

    /**
     * The server address: the system property "groupup.endpoint" when set, else the string
     * resource api_endpoint.
     */
    public static String getEndpoint(Context context) {
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        // An empty property counts as unset, so setting it to "" falls back to the resource.
        if (endpoint == null || endpoint.isEmpty()) {
            endpoint = context.getString(R.string.api_endpoint);
        }
        return endpoint;
    }

    /**
     * The response body as text, or null when there is no body or it cannot be read.
     */
    public static String toString(Response response) {
        if (response == null) {
            return null;
        }
        TypedInput body = response.getBody();
        if (body == null) {
            return null;
        }
        // Declared outside the try so the finally block can close the stream whether reading
        // succeeded or threw.
        InputStream in = null;
        try {
            in = body.in();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // The whole body is read into memory in 4 KB chunks, and read returns -1 at the end of
            // the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // A Content-Type of "text/plain; charset=ISO-8859-1" decodes as ISO-8859-1. With no
            // mime type, or no charset parameter, UTF-8 is used.
            String charset = body.mimeType() != null
                    ? MimeUtil.parseCharset(body.mimeType(), "UTF-8") : "UTF-8";
            return out.toString(charset);
        } catch (IOException e) {
            // Read failures and unknown charset names (UnsupportedEncodingException is an
            // IOException) are logged and become null.
            Timber.e(e, e.getMessage());
            return null;
        } finally {
            if (in != null) {
                // A failure to close is ignored, because by then the text has been built or the
                // error already logged.
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
