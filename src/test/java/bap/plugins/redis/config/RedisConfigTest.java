/*
 * Integration tests that load the RedisConfig Spring context once and check its named beans: the
 * key generator's output format, the pool settings, a live connection, a value round trip through
 * the template's serializer, and the DAO bean. The shared context is built in load before any test
 * runs and closed in close after all of them, so every test reads beans from the same instance.
 * The connection and template tests need a running Redis server that the factory can reach.
 */
package bap.plugins.redis.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bap.plugins.redis.dao.RedisDao;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.SerializationException;

import redis.clients.jedis.JedisPoolConfig;

/**
 * RedisConfig的Bean测试, 需要本机Redis.
 */
public class RedisConfigTest {
    /**
     * Static so that one context serves all tests; it stays null until load runs.
     */
    private static AnnotationConfigApplicationContext context;

    /**
     * 测试用的值类型.
     */
    static class Item {
        private Map<String, Object> map = new HashMap<>();
        private Long id;
    }

    @BeforeClass
    public static void load() {
        context = new AnnotationConfigApplicationContext(RedisConfig.class);
    }

    @AfterClass
    public static void close() {
        context.close();
    }

    @Test
    public void keyGenerator() throws Exception {
        KeyGenerator keyGenerator = context.getBean("keyGenerator", KeyGenerator.class);
        Method method = getClass().getMethod("keyGenerator");
        // The expected key is the class name, then the method name, then each argument as
        // length:text, so 1, null and "a" give 1:1, 4:null and 1:a.
        Object key = keyGenerator.generate(this, method, 1, null, "a");
        assertEquals(getClass().getName() + "keyGenerator1:14:null1:a", key);
        // The length prefix keeps (1, 23) and (12, 3) apart: they become 1:12:23 and 2:121:3,
        // while plain concatenation would give 123 for both.
        assertNotEquals(keyGenerator.generate(this, method, 1, 23), keyGenerator.generate(this, method, 12, 3));
    }

    @Test
    public void poolConfig() {
        JedisPoolConfig poolConfig = context.getBean("poolConfig", JedisPoolConfig.class);
        assertEquals(5, poolConfig.getMaxIdle());
        assertEquals(10, poolConfig.getMaxTotal());
        assertEquals(3000, poolConfig.getMaxWaitMillis());
        assertTrue(poolConfig.getBlockWhenExhausted());
        assertTrue(poolConfig.getTestOnBorrow());
    }

    @Test
    public void jedisConnectionFactory() {
        JedisConnectionFactory factory = context.getBean("jedisConnectionFactory", JedisConnectionFactory.class);
        assertNull(factory.getPassword());
        // Try-with-resources closes the connection even when ping fails.
        try (RedisConnection connection = factory.getConnection()) {
            assertEquals("PONG", connection.ping());
        }
    }

    @Test
    public void redisTemplate() {
        RedisTemplate template = context.getBean("redisTemplate", RedisTemplate.class);
        Item item = new Item();
        // HashMap equality compares values with equals, and Long.valueOf(1) does not equal
        // Integer.valueOf(1), so the map assertion below passes only if the value comes back as a
        // Long.
        item.map.put("n", 1L);
        item.id = 2L;
        template.opsForValue().set("redisConfigTest", item);
        Item back = (Item) template.opsForValue().get("redisConfigTest");
        assertEquals(item.map, back.map);
        assertEquals(item.id, back.id);
        try (RedisConnection connection = template.getConnectionFactory().getConnection()) {
            // Deleting the plain key both checks it and leaves nothing for the next run.
            assertEquals(Long.valueOf(1), connection.del("redisConfigTest".getBytes()));
        }
        try {
            // A class outside the allowed packages is not read back.
            template.getValueSerializer().deserialize("[\"redis.clients.jedis.JedisPoolConfig\",{}]".getBytes());
            // Reached only if the bytes deserialize without throwing.
            fail();
        } catch (SerializationException e) {
            // expected
        }
    }

    @Test
    public void redisDao() {
        assertTrue(context.getBean("redisDao") instanceof RedisDao);
    }
}
