/*
 * Reads ipu-cache.xml from the classpath root and answers lookups on its cache elements by their
 * name attribute. Every public method goes through the synchronized getCache, which parses the
 * file on first use and keeps the result in the static config. Server lookups give one ip and port
 * map per server element, and attribute lookups give the value, null or a default.
 */
package com.ai.ipu.cache.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

/**
 * 
 * 缓存配置, 读取classpath中的ipu-cache.xml
 * 
 */
public class IpuCacheConfig {

    // 配置文件只读取一次
    private static Document config;

    private IpuCacheConfig() {
    }

    private static synchronized Element getCache(String cacheName) throws Exception {
        if (config == null) {
            // Parsing inside the lock means concurrent first callers load the file once, and
            // config stays null if parsing throws, so the next call tries again.
            try (InputStream in = IpuCacheConfig.class.getResourceAsStream("/ipu-cache.xml")) {
                config = Jsoup.parse(in, "UTF-8", "", Parser.xmlParser());
            }
        }
        // The first cache with a matching name wins, so a later duplicate is never reached; no
        // match gives null.
        for (Element cache : config.getElementsByTag("cache")) {
            if (cache.attr("name").equals(cacheName)) {
                return cache;
            }
        }
        return null;
    }

    /**
     * 得到缓存的服务器列表, 每个服务器含ip和port
     *
     * @param cacheName 缓存名称
     * @throws Exception
     */
    public static List<Map<String, String>> getCacheServers(String cacheName) throws Exception {
        Element cache = getCache(cacheName);
        if (cache == null) {
            return null;
        }
        List<Map<String, String>> servers = new ArrayList<Map<String, String>>();
        for (Element server : cache.getElementsByTag("server")) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("ip", server.attr("ip"));
            map.put("port", server.attr("port"));
            servers.add(map);
        }
        return servers;
    }

    /**
     * 得到缓存的属性, 没有配置时为null
     *
     * @param cacheName 缓存名称
     * @param attrName 属性名称
     * @throws Exception
     */
    public static String getCacheAttr(String cacheName, String attrName) throws Exception {
        Element cache = getCache(cacheName);
        // hasAttr separates an absent attribute, which gives null, from one set to empty text,
        // which is returned as it is.
        if (cache == null || !cache.hasAttr(attrName)) {
            return null;
        }
        return cache.attr(attrName);
    }

    /**
     * 得到缓存的属性, 没有配置或为空时为defaultValue
     *
     * @param cacheName 缓存名称
     * @param attrName 属性名称
     * @param defaultValue 默认值
     * @throws Exception
     */
    public static String getCacheDefaultAttr(String cacheName, String attrName, String defaultValue) throws Exception {
        String value = getCacheAttr(cacheName, attrName);
        // isBlank counts null, empty and whitespace-only text as missing, so poolSize=" " gives
        // defaultValue.
        return StringUtil.isBlank(value) ? defaultValue : value;
    }
}
