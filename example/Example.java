import com.ai.ipu.cache.redis.RedisCacheFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/**
 * Writes a key and value given on the command line through a Jedis, then keys through a
 * JedisCluster, and prints what it reads back.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String key = args[0];
        String value = args[1];
        try (Jedis jedis = RedisCacheFactory.getJedis("single")) {
            jedis.set(key, value);
            System.out.println("Jedis: " + key + " = " + jedis.get(key));
        }
        try (JedisCluster cluster = RedisCacheFactory.getJedisCluster("cluster")) {
            for (int i = 1; i <= 3; i++) {
                cluster.set(key + i, value + i);
                System.out.println("JedisCluster: " + key + i + " = " + cluster.get(key + i));
            }
        }
    }
}
