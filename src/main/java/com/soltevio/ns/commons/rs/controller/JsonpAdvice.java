/*
 * Lets a JSON response body be returned as JSONP when the request carries the query parameter
 * named in the constructor.
 */
package com.soltevio.ns.commons.rs.controller;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.AbstractJsonpResponseBodyAdvice;

/**
 * 支持JSONP返回参数<br>
 * 使用得通过<b>callback</b>参数指定回调方法名称<br>
 * 示例：/rs/users?callback=cb<br>
 * 
 * <p>Project: commons</p>
 * <p>File: JsonpAdvice.java</p>
 */
@ControllerAdvice
public class JsonpAdvice extends AbstractJsonpResponseBodyAdvice {

    public JsonpAdvice() {
        // The name callback is the only parameter checked.
        super("callback");
    }
}
