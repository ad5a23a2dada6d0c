/*
 * Checks passwords for Shiro while counting attempts per principal in a cache. Each call adds one
 * to the principal's counter before checking, throws ExcessiveAttemptsException once the count
 * exceeds maxRetryCount, and removes the counter after a match. Hash algorithm, iterations, retry
 * limit and cache name come from Spring properties with defaults. The cache is fetched in
 * afterPropertiesSet, so that must run before any match.
 */
package com.soltevio.ns.security.shiro;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.ExcessiveAttemptsException;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("retryLimitHashedCredentialsMatcher")
public class RetryLimitHashedCredentialsMatcher extends HashedCredentialsMatcher implements InitializingBean {

	private static final Logger logger = LoggerFactory.getLogger(RetryLimitHashedCredentialsMatcher.class);
	private static final String ALGORITHM_PLAIN = "PLAIN";
	
	@Value("${fusion.shiro.passwordMaxTryCount:5}")
	private int maxRetryCount;
	
	@Value("${fusion.shiro.passwordRetryCacheName:shiro-passwordRetryCache}")
	private String	passwordRetryCacheName;
	
	@Autowired
	private CacheManager	_cacheManager;
	
	private Cache<String, AtomicInteger> _cachePasswordRetry;
	
	@Value("${fusion.shiro.hashAlgorithmName:MD5}")
	@Override
	public void setHashAlgorithmName(String hashAlgorithmName) {
		super.setHashAlgorithmName(hashAlgorithmName);
	}

	@Value("${fusion.shiro.hashIterations:2}")
	@Override
	public void setHashIterations(int hashIterations) {
		super.setHashIterations(hashIterations);
	}

	@Override
	public boolean doCredentialsMatch(AuthenticationToken token,
			AuthenticationInfo info) {
		// The counter is keyed by the principal string alone, so the same text sent under
		// different principal types shares one count.
		String principal = (String) token.getPrincipal();

		logger.debug("'{}' Try to logon...", principal);
		
		// retry count + 1
		AtomicInteger retryCount = _cachePasswordRetry.get(principal);
		if (retryCount == null) {
			retryCount = new AtomicInteger(0);
			_cachePasswordRetry.put(principal, retryCount);
		}
		// The count is raised before the password is checked. With the default limit of 5, the
		// sixth attempt throws even with the right password, until the counter leaves the cache.
		if (retryCount.incrementAndGet() > maxRetryCount) {
			throw new ExcessiveAttemptsException();
		}

		boolean matches ;
		
		// For the PLAIN setting, the stored and submitted credentials are compared as strings,
		// with two nulls counting as a match. Other names go through Shiro's hashing with the salt
		// from the realm.
		if (ALGORITHM_PLAIN.endsWith(getHashAlgorithmName())) {
			String pwd = (String)info.getCredentials();
			String cre = (String)token.getCredentials();
			matches = (pwd != null && pwd.equals(cre)) || (pwd==null && cre==null);
		} else {
			matches = super.doCredentialsMatch(token, info);
		}

		if (matches) {
			// clear retry count
			_cachePasswordRetry.remove(principal);
		}
		
		return matches;

	}

	@Override
	public void afterPropertiesSet() throws Exception {
		_cachePasswordRetry = _cacheManager.getCache(passwordRetryCacheName);
	}
	
}
