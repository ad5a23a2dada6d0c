/*
 * Adapts a logon request to Shiro's token interfaces. Credentials come from the password, the host
 * from the host name, and remember-me from the request's flag.
 */
package com.soltevio.ns.security.model;

import com.soltevio.ns.security.rest.type.LogonRequest;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.HostAuthenticationToken;
import org.apache.shiro.authc.RememberMeAuthenticationToken;

public class WebAuthenticationToken extends LogonRequest implements HostAuthenticationToken, RememberMeAuthenticationToken, AuthenticationToken {

    private static final long serialVersionUID = -2856971130458104397L;

    @Override
    public Object getCredentials() {
        return super.getPassword();
    }

    @Override
    public boolean isRememberMe() {
        // The inherited flag is a nullable Boolean, and unboxing null would throw, so a missing
        // value means false.
        if (super.getRememberMe() == null) {
            return false;
        } else {
            return super.getRememberMe();
        }
    }

    @Override
    public String getHost() {
        return super.getHostName();
    }
}
