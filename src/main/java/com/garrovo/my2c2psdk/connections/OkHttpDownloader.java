/*
 * Serves Picasso image downloads through an OkHttp client, turning Picasso's network-policy flags
 * into an OkHttp cache directive for each request. load runs one blocking call per URI and returns
 * the body stream together with whether it came from the cache. shutdown closes the disk cache
 * that the client was built with.
 */
package com.garrovo.my2c2psdk.connections;

import android.net.Uri;

import com.squareup.picasso.Downloader;
import com.squareup.picasso.NetworkPolicy;

import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;

public final class OkHttpDownloader implements Downloader {
    private final Call.Factory callFactory;
    private final Cache cache;

    public OkHttpDownloader(OkHttpClient client) {
        this.callFactory = client;
        this.cache = client.cache();
    }


    @Override
    public final Response load(Uri uri, int networkPolicy) throws IOException {
        CacheControl cacheControl = null;
        // A policy of 0 sets no cache directive, which leaves OkHttp's normal caching rules in
        // charge.
        if (networkPolicy != 0) {
            if (NetworkPolicy.isOfflineOnly(networkPolicy)) {
                // Offline-only makes the answer come from the cache. When nothing is cached,
                // OkHttp answers 504, which the status check below turns into a ResponseException.
                cacheControl = CacheControl.FORCE_CACHE;
            } else {
                CacheControl.Builder builder = new CacheControl.Builder();
                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache();
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore();
                }
                cacheControl = builder.build();
            }
        }
        Request.Builder requestBuilder = new Request.Builder().url(uri.toString());
        if (cacheControl != null) {
            requestBuilder.cacheControl(cacheControl);
        }
        okhttp3.Response response = this.callFactory.newCall(requestBuilder.build()).execute();
        int code = response.code();
        // Any code of 300 or more counts as a failure, including redirects OkHttp did not follow.
        // The body is closed before throwing so its connection is released.
        if (code >= 300) {
            response.body().close();
            throw new ResponseException(code + " " + response.message(), networkPolicy, code);
        }
        boolean fromCache = response.cacheResponse() != null;
        ResponseBody body = response.body();
        // contentLength is -1 when the server sent no length.
        return new Response(body.byteStream(), fromCache, body.contentLength());
    }

    @Override
    public final void shutdown() {
        // The cache belongs to the client given to the constructor, so closing it here also
        // affects any other user of that client. Errors from close are ignored.
        if (this.cache != null) {
            try {
                this.cache.close();
            } catch (IOException e) {
            }
        }
    }
}
