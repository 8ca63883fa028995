package com.ai.ipu.cache.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisExhaustedPoolException;

// Runs against the servers that redis.sh starts.
public class RedisCacheFactoryTest {

    // "single" and "auth" are two servers, so each keeps its own value.
    @Test
    public void getJedisWritesAndReadsEachCachesServer() throws Exception {
        try (Jedis jedis = RedisCacheFactory.getJedis("single")) {
            jedis.set("getJedis", "v1");
        }
        try (Jedis jedis = RedisCacheFactory.getJedis("auth")) {
            jedis.set("getJedis", "v-auth");
        }
        try (Jedis jedis = RedisCacheFactory.getJedis("single")) {
            assertEquals("v1", jedis.get("getJedis"));
        }
    }

    // The "auth" cache has a password and a poolSize of one.
    @Test(timeout = 5000)
    public void createJedisPoolUsesAuthAndPoolSize() throws Exception {
        JedisPool pool = RedisCacheFactory.createJedisPool("auth");
        try (Jedis jedis = pool.getResource()) {
            jedis.set("createJedisPool", "v2");
            assertEquals("v2", jedis.get("createJedisPool"));
            assertThrows(JedisExhaustedPoolException.class, pool::getResource);
        }
    }

    // The keys a, b and c hash to slots 15495, 3300 and 7365: one on each node.
    @Test
    public void getJedisClusterWritesAndReadsOnEveryNode() throws Exception {
        try (JedisCluster cluster = RedisCacheFactory.getJedisCluster("cluster")) {
            for (String key : new String[] {"a", "b", "c"}) {
                cluster.set(key, "v-" + key);
                assertEquals("v-" + key, cluster.get(key));
            }
        }
    }

    @Test
    public void clientTypeOfTheOtherKindGivesNull() throws Exception {
        assertNull(RedisCacheFactory.getJedis("cluster"));
        assertNull(RedisCacheFactory.getJedisCluster("single"));
    }

    @Test
    public void cacheWithoutServerIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> RedisCacheFactory.createJedisPool("none"));
        assertThrows(IllegalArgumentException.class, () -> RedisCacheFactory.createJedisCluster("none"));
    }
}
