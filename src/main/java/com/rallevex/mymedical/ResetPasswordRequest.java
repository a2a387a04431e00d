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
    public ResetPasswordRequest(final PasswordResetListener listener) {
        super(listener);
    }

    /**
     * The endpoint is a fixed literal; a malformed literal surfaces as MalformedURLException to
     * the caller.
     */
    @Override
    protected URL getUrl() throws MalformedURLException {
        return new URL("https://www.healthrecords.example/api/reset.php");
    }
}
