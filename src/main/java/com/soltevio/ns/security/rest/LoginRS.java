/*
 * Logon and logoff endpoints at the root paths /login and /logoff. Unlike the other contracts,
 * there is no class-level prefix.
 */
package com.soltevio.ns.security.rest;

import com.soltevio.ns.security.rest.type.LogonRequest;
import com.soltevio.ns.security.rest.type.LogonResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public interface LoginRS {

    /**
     * The request body is converted into a LogonRequest, and the returned LogonResponse is written
     * as the response body.
     */
    @RequestMapping(value = "/login", method = {RequestMethod.POST})
    public @ResponseBody
    LogonResponse logon(@RequestBody LogonRequest request) throws Exception;

    /**
     * sessionId is required, and its name comes from the Java parameter name, so renaming the
     * parameter changes what clients must send.
     */
    @RequestMapping(value = "/logoff", method = {RequestMethod.GET})
    public @ResponseBody
    void logoff(@RequestParam String sessionId);

}
