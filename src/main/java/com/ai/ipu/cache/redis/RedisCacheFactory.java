/*
 * Builds Redis clients for a named cache from IpuCacheConfig settings: a cluster client spanning
 * every configured server, or a pooled connection to the first configured server. Both paths share
 * createPoolConfig for pool sizing and read timeouts and auth the same way, using the defaults
 * below unless an attribute is non-blank. Single-server pools are kept per cache name in the
 * static pools map, and getJedis builds one under lockPool only when none exists. Cluster clients
 * are built fresh on every call. Numeric attributes go through Integer.parseInt, so a non-numeric
 * value throws NumberFormatException.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.config.IpuCacheConfig;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.jsoup.helper.StringUtil;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * 
 * redis cache 工厂
 * 
 */
public class RedisCacheFactory {

    // 单服务器模式的连接池，每个缓存名称一个
    private static Map<String, JedisPool> pools = new ConcurrentHashMap<String, JedisPool>();

    // 连接池最大的活动连接数量
    private static final int DEFAULT_POOL_SIZE = 8;
    // 连接池最大保持的空闲连接数量
    private static final int DEFAULT_MAX_IDLE = 8;
    // 连接池保持的最小空闲连接数量
    private static final int DEFAULT_MIN_IDLE = 1;
    // 等待数据返回超时时间
    private static final int DEFAULT_SO_TIMEOUT = 5000;
    // 连接到Redis的超时时间
    private static final int DEFAULT_CONN_TIMEOUT = 5000;
    // 最大重发次数
    private static final int DEFAULT_MAX_ATTEMPTS = 3;

    // 确保并发创建连接池唯一
    protected static ReentrantLock lockPool = new ReentrantLock();

    /**
     * Every member is static, so the class is never instantiated.
     */
    private RedisCacheFactory() {
    }

    public static JedisCluster getJedisCluster(String cacheName) throws Exception {
        // The fallback here is "JedisCluster" while getJedis falls back to "Jedis", so a cache
        // with no clientType gets a client from either method; any other configured value makes
        // this return null, which callers must check.
        String clientType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "JedisCluster");
        if (!"JedisCluster".equals(clientType)) {
            return null;
        }

        // Nothing is cached on this path, so each call opens a new JedisCluster with its own
        // connection pools, and the caller owns and must close it.
        return createJedisCluster(cacheName);
    }

    /**
     * 得到集群模式redis连接
     *
     * @param cacheName 缓存名称
     * @throws Exception
     */
    public static JedisCluster createJedisCluster(String cacheName) throws Exception {
        List<Map<String, String>> clusterList = IpuCacheConfig.getCacheServers(cacheName);
        // A missing or empty server list fails here, before any connection is attempted.
        if (null == clusterList || clusterList.isEmpty()) {
            throw new IllegalArgumentException("请确认server是否配置正确");
        }

        // 得到redis的集群资源
        Set<HostAndPort> nodes = new HashSet<HostAndPort>();
        for (int i = 0; i < clusterList.size(); i++) {
            Map<String, String> server = clusterList.get(i);

            // Each server entry needs "ip" and "port"; a missing or non-numeric port makes
            // Integer.parseInt throw NumberFormatException.
            nodes.add(new HostAndPort(server.get("ip"), Integer.parseInt(server.get("port"))));
        }

        // 创建连接池配置
        JedisPoolConfig config = createPoolConfig(cacheName);

        // Each value is overridden only by a non-blank attribute; for example, soTimeout "2000"
        // with connTimeout unset gives 2000 ms for reads and 5000 ms for connecting.
        int soTimeout = DEFAULT_SO_TIMEOUT;
        int connTimeout = DEFAULT_CONN_TIMEOUT;
        int maxAttempts = DEFAULT_MAX_ATTEMPTS;

        String strSoTimeout = IpuCacheConfig.getCacheAttr(cacheName, "soTimeout");
        String strConnTimeout = IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");
        String strMaxAttempts = IpuCacheConfig.getCacheAttr(cacheName, "maxAttempts");

        if (!StringUtil.isBlank(strSoTimeout)) {
            soTimeout = Integer.parseInt(strSoTimeout);
        }
        if (!StringUtil.isBlank(strConnTimeout)) {
            connTimeout = Integer.parseInt(strConnTimeout);
        }
        if (!StringUtil.isBlank(strMaxAttempts)) {
            maxAttempts = Integer.parseInt(strMaxAttempts);
        }

        String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");

        // 创建redis集群连接
        JedisCluster jedisCluster;
        // A null or blank auth selects the constructor without a password.
        if (StringUtil.isBlank(auth)) {
            jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, config);
        } else {
            jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, auth, config);
        }
        return jedisCluster;
    }

    public static Jedis getJedis(String cacheName) throws Exception {
        String clientType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "Jedis");
        if (!"Jedis".equals(clientType)) {
            return null;
        }
        // Each cacheName has its own pool. The lock keeps concurrent first calls from building two
        // pools.
        assert !lockPool.isHeldByCurrentThread();
        JedisPool pool;
        lockPool.lock();
        try{
            // The lookup and the creation both run under the lock, so check-then-create is atomic.
            // The concurrent map alone would not stop two threads that both see null from each
            // building a pool.
            pool = pools.get(cacheName);
            if (pool == null) {
                pool = createJedisPool(cacheName);
            }
        }finally{
            lockPool.unlock();
        }
        
        // With blocking disabled in createPoolConfig, this fails at once instead of waiting when
        // all poolSize connections are out. Callers must close the returned Jedis to hand it back.
        return pool.getResource();
    }

    /**
     * 得到单服务器模式的redis连接池
     *
     * @param cacheName 缓存名称
     * @throws Exception
     */
    public static JedisPool createJedisPool(String cacheName) throws Exception {
        List<Map<String, String>> clusterList = IpuCacheConfig.getCacheServers(cacheName);
        if (null == clusterList || clusterList.isEmpty()) {
            throw new IllegalArgumentException("请确认server是否配置正确");
        }

        // 待连接redis服务
        Map<String, String> server = clusterList.get(0);

        // 创建连接池配置
        JedisPoolConfig config = createPoolConfig(cacheName);

        int connTimeout = DEFAULT_CONN_TIMEOUT;
        String strConnTimeout = IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");
        if (!StringUtil.isBlank(strConnTimeout)) {
            connTimeout = Integer.parseInt(strConnTimeout);
        }

        String host = server.get("ip");
        int port = Integer.parseInt(server.get("port"));
        String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");

        JedisPool pool;
        if (StringUtil.isBlank(auth)) {
            // This replaces the cacheName's pool, so calling createJedisPool directly replaces
            // whatever getJedis was handing out for that cache.
            pool = new JedisPool(config, host, port, connTimeout);
        } else {
            pool = new JedisPool(config, host, port, connTimeout, auth);
        }
        // Storing the pool here is what lets later getJedis calls reuse it instead of creating
        // another.
        pools.put(cacheName, pool);

        return pool;
    }

    /**
     * 创建连接池配置
     *
     * @param cacheName 缓存名称
     * @throws Exception
     */
    private static JedisPoolConfig createPoolConfig(String cacheName) throws Exception {
        JedisPoolConfig config = new JedisPoolConfig();

        // When all maxTotal connections are borrowed, getResource throws right away instead of
        // waiting for one to be returned.
        config.setBlockWhenExhausted(false);

        int poolSize = DEFAULT_POOL_SIZE;
        int maxIdle = DEFAULT_MAX_IDLE;
        int minIdle = DEFAULT_MIN_IDLE;

        String strPoolSize = IpuCacheConfig.getCacheAttr(cacheName, "poolSize");
        String strMaxIdle = IpuCacheConfig.getCacheAttr(cacheName, "maxIdle");
        String strMinIdle = IpuCacheConfig.getCacheAttr(cacheName, "minIdle");

        // For example, poolSize "20" with maxIdle and minIdle blank gives maxTotal 20, maxIdle 8
        // and minIdle 1.
        if (!StringUtil.isBlank(strPoolSize)) {
            poolSize = Integer.parseInt(strPoolSize);
        }
        if (!StringUtil.isBlank(strMaxIdle)) {
            maxIdle = Integer.parseInt(strMaxIdle);
        }
        if (!StringUtil.isBlank(strMinIdle)) {
            minIdle = Integer.parseInt(strMinIdle);
        }

        config.setMaxTotal(poolSize);
        config.setMaxIdle(maxIdle);
        config.setMinIdle(minIdle);

        // Connections are not validated when borrowed or returned, so a dropped connection can
        // reach a caller. Only idle connections are tested, and that happens when the pool's
        // evictor runs.
        config.setTestOnBorrow(false);
        config.setTestOnReturn(false);
        config.setTestWhileIdle(true);

        return config;
    }

}
