/*
 * Supplies the registration endpoint URL to HttpTask. It reads the mymedical.register_url system
 * property and falls back to a built-in address when that property is unset.
 */
package com.rallevex.mymedical;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Request sent to the registration endpoint.
 */
public final class RegisterRequest extends HttpTask {
    public RegisterRequest ( RequestResultListener listener ) {
        super( listener );
    }

    @Override
    protected final URL getUrl ( ) throws MalformedURLException {
        return new URL( System.getProperty( "mymedical.register_url" , "http://www.registration.example/api/register.php" ) );
    }
}
