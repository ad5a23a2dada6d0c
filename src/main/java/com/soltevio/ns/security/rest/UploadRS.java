/*
 * An upload endpoint at /upload/sign that takes a user id and the raw servlet request, leaving the
 * implementation to read the request body.
 */
package com.soltevio.ns.security.rest;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@RequestMapping("/upload")
public interface UploadRS {

    @RequestMapping(value = "/sign", method = RequestMethod.POST)
    String sign(@RequestParam("userId") String userId, HttpServletRequest request);
}
