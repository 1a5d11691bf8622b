/*
 * OkHttp interceptor that swaps each request's body for the signer's output, sent as UTF-8 plain
 * text. Requests without a body pass through untouched. The method and headers carry over through
 * newBuilder.
 */
package com.tapsdk.tapad;

import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/** Signs a request's body with the first half of the media key: the body sent is the signed text. */
public final class PrimaryMediaInterceptor implements Interceptor {

    private static final MediaType TEXT = MediaType.get("text/plain; charset=utf-8");

    public final MediaSigner signer;

    public PrimaryMediaInterceptor(MediaSigner signer) {
        this.signer = signer;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (request.body() == null) {
            return chain.proceed(request);
        }
        // Reads the whole body into memory so its bytes can be signed; only the signed text is
        // sent.
        Buffer body = new Buffer();
        request.body().writeTo(body);
        try {
            String signed = signer.sign(body.readByteArray());
            return chain.proceed(request.newBuilder().method(request.method(), RequestBody.create(signed, TEXT)).build());
        } catch (GeneralSecurityException e) {
            // intercept may only throw IOException, so the signing failure is wrapped and OkHttp
            // fails the call with it.
            throw new IOException("signing failed", e);
        }
    }
}
