/*
 * Static helpers shared by the security filters for raw servlet traffic. They find the client
 * address, decide from the Accept header whether to answer in JSON, read a JSON body, and write
 * plain-text or JSON replies with a status code. They also tell from the session's auth-source
 * attribute whether the current login came from CAS or was local. One shared Jackson ObjectMapper
 * handles both parsing and serialization.
 */
package com.soltevio.ns.security.shiro;

import com.soltevio.ns.security.SecurityHelper;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class FilterUtils {
	public static enum Auth_Mode {
		UNKNOWN,
		CAS,
		LOCAL
	}
	private static final String SESSION_KEY_AUTHFROM = SecurityHelper.SESSION_KEY_AUTHFROM;
	
	private static final Logger logger = LoggerFactory.getLogger(FilterUtils.class);
	private static final ObjectMapper jsonMapper = new ObjectMapper();
	
	/**
	 * 返回客户端真实的请求地址
	 * 
	 * @param request
	 * @return
	 */
	public static String getRemoteAddress(ServletRequest request) {
		if (request instanceof HttpServletRequest) {
			HttpServletRequest hr = (HttpServletRequest) request;
			String ip = hr.getHeader("x-forwarded-for");
			if (ip == null || ip.length() == 0 || ip.equalsIgnoreCase("unknown")) {
				ip = hr.getHeader("Proxy-Client-IP");
			}
			if (ip == null || ip.length() == 0 || ip.equalsIgnoreCase("unknown")) {
				ip = hr.getHeader("WL-Proxy-Client-IP");
			}
			if (ip == null || ip.length() == 0 || ip.equalsIgnoreCase("unknown")) {
				ip = hr.getRemoteAddr();
			}
			return ip;
		} else {
			return request.getRemoteAddr();
		}
	}
	
	/**
	 * 检查Http头部是否声明需要JSON格式响应
	 * @param request
	 * @return
	 */
	public static boolean needJsonResponse(ServletRequest request) {
		if (request instanceof HttpServletRequest) {
			HttpServletRequest req = (HttpServletRequest) request;
			String accepts = req.getHeader("Accept");
			
			if (StringUtils.isEmpty(accepts)) {
				return false;
			} else if (Arrays.asList(accepts.trim().split("\\s*[,;]\\s*")).contains("application/json")) {
				return true;
			}
		}
		return false;
	}
	
	public static <T> T readValue(ServletRequest request, Class<T> valueType) throws JsonParseException, JsonMappingException, IOException {
		// Consumes the request input stream to build the value.
		return jsonMapper.readValue(request.getInputStream(), valueType);
	}
	
	/**
	 * 向客户端发送 plain text 回应
	 * @param response
	 * @param status
	 * @param message
	 * @return
	 */
	public static boolean writePlainText(ServletResponse response, int status, String message) {
		try {
			if (response instanceof HttpServletResponse) {
				((HttpServletResponse) response).setStatus(status);
			}
			response.setContentType("text/plain; charset=UTF-8");
			response.getWriter().write(message);
		} catch (Throwable e) {
			// Any failure, including one from the writer, is logged with the stack trace only at
			// debug level and reported by returning false instead of throwing.
			String msg = "向客户端返回数据错误";
			logger.error(msg);
			logger.debug(msg, e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * 向客户端发送 JSON 回应
	 * @param response
	 * @param status
	 * @param json
	 * @return
	 */
	public static boolean writeJsonResponse(ServletResponse response, int status, Object json) {
		try {
			if (response instanceof HttpServletResponse) {
				((HttpServletResponse) response).setStatus(status);
			}
			response.setContentType("application/json; charset=UTF-8");
			response.getWriter().write(jsonMapper.writeValueAsString(json));
		} catch (Throwable e) {
			// Serialization failures of the payload land here too and also give false.
			String msg = "向客户端返回数据错误";
			logger.error(msg);
			logger.debug(msg, e);
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * 识别当前认证模式
	 * 
	 * @param request
	 * @param response
	 * @param subject
	 * @return
	 */
	public static Auth_Mode getCurrentAuthMode(ServletRequest request, ServletResponse response, Subject subject) {
		if (subject == null) {
			return Auth_Mode.UNKNOWN;
		}
		
		Session session = subject.getSession();
		if (session == null) {
			return Auth_Mode.UNKNOWN;
		}
		
		Object authFrom = session.getAttribute(SESSION_KEY_AUTHFROM);
		if (authFrom == null) {
			return Auth_Mode.UNKNOWN;
		} else {
			// Any non-null auth source other than the CAS marker counts as LOCAL.
			return SecurityHelper.AUTHFROM_CAS.equals(authFrom) ? Auth_Mode.CAS : Auth_Mode.LOCAL;
		}
	}

}
