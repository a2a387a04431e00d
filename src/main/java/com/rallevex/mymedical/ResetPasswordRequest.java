package com.rallevex.mymedical;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP request task for the password reset endpoint
 *
 */
public final class ResetPasswordRequest extends HttpTask {

    /**
     * Constructor.
     */
    public ResetPasswordRequest(final RequestResultListener listener) {
        super(listener);
    }

    /**
     * The endpoint is the setting mymedical.reset_url, by default the service's literal; a malformed
     * one surfaces as MalformedURLException to the caller.
     */
    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL(System.getProperty("mymedical.reset_url", "https://www.healthrecords.example/api/reset.php"));
    }
}
