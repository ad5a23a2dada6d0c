/*
 * Spring calls afterPropertiesSet once the cache manager, the single cache and the cache list have
 * been injected, and it registers each of those caches with the manager. A cache whose name the
 * manager already knows is left as it is, with only a log line, so a definition loaded from
 * configuration keeps priority over the injected one.
 */
package com.soltevio.ns.commons.cache;

import java.util.Collection;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * 动态添加EhCache缓存
 * 
 *<p>
 * 属性设置完成后，将cache和cacheList中尚未存在的缓存加入cacheManager
 *
 */
public class DynamicEhCacheHelper implements InitializingBean
{
    private static final Logger logger = LoggerFactory.getLogger(DynamicEhCacheHelper.class);
    
    private CacheManager cacheManager;

    private Cache cache;

    private Collection<Cache> cacheList;

    public CacheManager getCacheManager()
    {
        return cacheManager;
    }

    public void setCacheManager(CacheManager cacheManager)
    {
        this.cacheManager = cacheManager;
    }

    public Cache getCache()
    {
        return cache;
    }

    public void setCache(Cache cache)
    {
        this.cache = cache;
    }

	public Collection<Cache> getCacheList() {
		return cacheList;
	}

	public void setCacheList(Collection<Cache> cacheList) {
		this.cacheList = cacheList;
	}
	
	/**
	 * Registration is keyed only by name: if the manager already holds a cache with the same name,
	 * the passed instance is never added, even when its settings differ.
	 */
	private void addCache(Cache ehcache)
    {
        if (cacheManager.cacheExists(ehcache.getName()))
        {
            
            logger.info("EhCache '{}' 已经通过配置文件初始化， 不再使用默认配置。",ehcache.getName());
        }
        else
        {
            cacheManager.addCache(ehcache);
            logger.info("初始化默认 EhCache '{}'完毕。如需定制请在外部ehcache.xml文件进行配置。",ehcache.getName());
        }
    }

    @Override
	public void afterPropertiesSet() throws Exception {
		// Without a manager nothing is registered and no error is raised. The single cache is
		// handled before the list, so if both carry the same name, the single cache is the one
		// that gets added.
		if (cacheManager != null) {
			if (cache != null) {
				addCache(cache);
			}
			if (cacheList != null) {
				for (Cache c : cacheList) {
					addCache(c);
				}
			}
		}

	}

    public static void main(String[] args)
    {

    }

}
