/*
 * Applies one binding rule to every controller through a controller advice whose binder setup runs
 * for each binder created.
 */
package com.soltevio.ns.commons.rs.controller;

import org.springframework.beans.propertyeditors.StringArrayPropertyEditor;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;

/**
 * 全局参数绑定配置
 * <p>针对一些预处理</p>
 * <p>Project: commons</p>
 * <p>File: CustomInitBinder.java</p>
 */
@ControllerAdvice
public class CustomInitBinder {

    @InitBinder
    public void initBinder(WebDataBinder binder) {
        // Only targets of type String[][] use this editor, which is built with a null separator
        // argument.
        binder.registerCustomEditor(String[][].class, new StringArrayPropertyEditor(null));
    }
}
