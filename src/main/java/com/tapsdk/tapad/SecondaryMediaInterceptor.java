package com.tapsdk.tapad;

import java.io.IOException;
import java.security.GeneralSecurityException;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Decodes the answer to a signed request with the second half of the media key: the body read is the message. */
public final class SecondaryMediaInterceptor implements Interceptor {

    public final MediaSigner signer;

    public SecondaryMediaInterceptor(MediaSigner signer) {
        this.signer = signer;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // Requests without a body and failed answers pass through undecoded.
        if (chain.request().body() == null || !response.isSuccessful()) {
            return response;
        }
        try {
            // string() consumes the body, so only the decoded body can be read from the returned
            // response.
            byte[] decoded = signer.decodeBody(response.body().string());
            return response.newBuilder().body(ResponseBody.create(decoded, MediaTypes.PROTOBUF)).build();
        } catch (GeneralSecurityException e) {
            // Wrapped because intercept may only throw IOException.
            throw new IOException("decoding failed", e);
        }
    }
}
