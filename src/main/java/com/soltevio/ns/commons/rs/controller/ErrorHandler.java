/*
 * Turns any exception thrown out of a controller into an ErrorResult body with a matching HTTP
 * status, and logs it. One property decides the mode. When it is set, every failure becomes a 500
 * and only RestException keeps its own code. Otherwise a chain of type checks maps the standard
 * Spring MVC request errors and IllegalArgumentException to 400, 404, 405, 406 or 415, and the
 * status value doubles as the body code.
 */
package com.soltevio.ns.commons.rs.controller;

import com.soltevio.ns.commons.rs.type.ErrorResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.TypeMismatchException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeNotAcceptableException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.support.MissingServletRequestPartException;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.mvc.multiaction.NoSuchRequestHandlingMethodException;

/**
 * 标准的错误处理
 * <ul>
 * <li>{@link IllegalArgumentException}</li>
 * <li>{@link RestException}</li>
 * <li>{@link Throwable}</li>
 * </ul>
 * <p>Project: rs</p>
 * <p>File: ErrorHandler.java</p>
 */

@ControllerAdvice
public class ErrorHandler {

  private static final Logger logger = LoggerFactory.getLogger(ErrorHandler.class);
	
	/**
	 * The placeholder has a default, so unified mode stays off unless the property is set to true.
	 */
	private static final String UNIFIED_ERROR_CODE_500 = "${fusion.unifiedErrorCode500:false}";
	
	@Value(UNIFIED_ERROR_CODE_500)
	private boolean isUnifiedErrorCode500;
	
	/**
	 * Bound to Throwable, this one method catches every exception, Errors included. Each branch
	 * below sets both status and body before the logging step.
	 */
	@ExceptionHandler(Throwable.class)
    public ResponseEntity<ErrorResult> handle(Throwable ex, WebRequest request) {
		
		ErrorResult restError = null;
		HttpStatus status = null;
		
		// 所有的错误都返回内部错误
		if (isUnifiedErrorCode500){
			status = HttpStatus.INTERNAL_SERVER_ERROR;
			
			// RestException is the only type whose own code survives in unified mode. For example,
			// a missing request parameter here yields status 500 with UNDEFINED_ERROR instead of
			// 400.
			if (ex instanceof RestException) // 平台错误
		        restError = new ErrorResult(((RestException) ex).getCode(), ex);
			else
				restError = new ErrorResult( ErrorResult.UNDEFINED_ERROR, ex);
		}
		// 按URL等错误返回具体错误码
		else{
	        // The checks run in order and the first matching type wins, so moving a parent type
	        // above one of its subclasses changes which branch handles that subclass.
	        if(ex instanceof NoSuchRequestHandlingMethodException) {
	            status = HttpStatus.NOT_FOUND;
	            restError = new ErrorResult(HttpStatus.NOT_FOUND.value(), ex);
	        }
	        else if(ex instanceof HttpRequestMethodNotSupportedException) {
	            status = HttpStatus.METHOD_NOT_ALLOWED;
	            restError = new ErrorResult(HttpStatus.METHOD_NOT_ALLOWED.value(), ex);
	        }
	        else if (ex instanceof HttpMediaTypeNotSupportedException) {
	            status = HttpStatus.UNSUPPORTED_MEDIA_TYPE;
	            restError = new ErrorResult(HttpStatus.UNSUPPORTED_MEDIA_TYPE.value(), ex);
	
	        } else if (ex instanceof HttpMediaTypeNotAcceptableException) {
	            status = HttpStatus.NOT_ACCEPTABLE;
	            restError = new ErrorResult(HttpStatus.NOT_ACCEPTABLE.value(), ex);
	
	        } else if (ex instanceof MissingServletRequestParameterException) {
	        	// Client input errors all map to status 400 with code 400: a missing parameter,
	        	// binding, type mismatch, unreadable body, failed validation, a missing part or
	        	// IllegalArgumentException.
	        	status = HttpStatus.BAD_REQUEST;
	            restError = new ErrorResult(HttpStatus.BAD_REQUEST.value(), ex);
	
	        } else if (ex instanceof ServletRequestBindingException) {
	            status = HttpStatus.BAD_REQUEST;
	            restError = new ErrorResult(HttpStatus.BAD_REQUEST.value(), ex);
	
	        } else if (ex instanceof TypeMismatchException) {
	            status = HttpStatus.BAD_REQUEST;
	            restError = new ErrorResult(HttpStatus.BAD_REQUEST.value(), ex);
	
	        } else if (ex instanceof HttpMessageNotReadableException) {
	            status = HttpStatus.BAD_REQUEST;
	            restError = new ErrorResult(HttpStatus.BAD_REQUEST.value(), ex);
	
	        } else if (ex instanceof MethodArgumentNotValidException) {
	            status = HttpStatus.BAD_REQUEST;
	            restError = new ErrorResult(HttpStatus.BAD_REQUEST.value(), ex);
	
	        } else if (ex instanceof MissingServletRequestPartException) {
	            status = HttpStatus.BAD_REQUEST;
	            restError = new ErrorResult(HttpStatus.BAD_REQUEST.value(), ex);
	
	        } else if (ex instanceof BindException) {
	            status = HttpStatus.BAD_REQUEST;
	            restError = new ErrorResult(HttpStatus.BAD_REQUEST.value(), ex);
	
	        } else if (ex instanceof IllegalArgumentException) {
	            // Spring Assert failures and enum valueOf failures raised while handling a request
	            // are IllegalArgumentExceptions, so they land here as 400.
	            status = HttpStatus.BAD_REQUEST;
	            restError = new ErrorResult(HttpStatus.BAD_REQUEST.value(), ex);
	
	        } else if (ex instanceof NoHandlerFoundException) {
	            status = HttpStatus.NOT_FOUND;
	            restError = new ErrorResult(HttpStatus.NOT_FOUND.value(), ex);
	        }
	        else if (ex instanceof RestException) {
	            // Outside unified mode, RestException still answers 500 but carries its own code
	            // in the body.
	            status = HttpStatus.INTERNAL_SERVER_ERROR;
	            restError = new ErrorResult(((RestException) ex).getCode(), ex);
	        }	 
	        else {
	            // Any unrecognised type becomes 500 with UNDEFINED_ERROR.
	            status = HttpStatus.INTERNAL_SERVER_ERROR;
	            restError = new ErrorResult(ErrorResult.UNDEFINED_ERROR, ex);
	        }
		}

        // Passing ex after the single placeholder makes SLF4J log the stack trace as well as the
        // toString text. Every handled error, 4xx ones included, is logged at warn level.
        logger.warn("Call RESTful error: {}", ex.toString(), ex);

        return new ResponseEntity<ErrorResult>(restError, status);
    }
}
