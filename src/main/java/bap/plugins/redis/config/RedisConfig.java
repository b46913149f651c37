/*
 * Builds the Redis beans that Spring wires in a chain: poolConfig feeds jedisConnectionFactory,
 * which feeds redisTemplate, which feeds the RedisDao; a cache key generator stands apart. Pool
 * and connection settings are read from RedisConfiguration under "redis." keys. The template
 * stores keys as plain strings and values as JSON that carries type names. A failure in the pool
 * or factory bean throws IllegalStateException and stops startup, while a failure in the template
 * or DAO bean is only logged and the bean method still returns.
 */
package bap.plugins.redis.config;

import bap.plugins.redis.dao.RedisDao;
import bap.util.StringUtil;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

/**
 * Redis配置类.
 */
@Configuration
public class RedisConfig {
    /**
     * Shared by every bean method here to log whether its bean was set up.
     */
    private static Logger log = LoggerFactory.getLogger(RedisConfig.class);

    /**
     * 配置缓存key生成策略.
     * @return 缓存key生成器.
     */
    @Bean
    public KeyGenerator keyGenerator() {
        // Key is the target class name, the method name and, for each parameter, the length of
        // its String.valueOf, ':' and that text, so (1, 23) and (12, 3) differ; e.g. a.B.get(1, 23)
        // gives "a.Bget1:12:23", and a null parameter adds "4:null".
        return (target, method, params) -> {
            StringBuilder sb = new StringBuilder();
            // Uses the runtime class of the target, so calls on different classes with the same
            // method and arguments get different keys.
            sb.append(target.getClass().getName());
            sb.append(method.getName());
            // With no parameters the key is just the class name followed by the method name.
            for (Object obj : params) {
                String param = String.valueOf(obj);
                sb.append(param.length()).append(':').append(param);
            }
            return sb.toString();
        };
    }

    /**
     * 配置Redis连接池.
     * @return JedisPoolConfig.
     */
    @Bean(name = "poolConfig")
    public JedisPoolConfig poolConfig() {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        try {
            // Settings are applied in this order; if one read throws, bean creation fails.
            RedisConfiguration redisConfiguration = RedisConfiguration.getConfiguration();
            poolConfig.setMaxIdle(redisConfiguration.getInt("redis.maxIdle"));
            poolConfig.setMaxTotal(redisConfiguration.getInt("redis.maxTotal"));
            poolConfig.setMaxWaitMillis(redisConfiguration.getLong("redis.maxWaitMillis"));
            poolConfig.setBlockWhenExhausted(redisConfiguration.getBoolean("redis.blockWhenExhausted"));
            poolConfig.setTestOnBorrow(redisConfiguration.getBoolean("redis.testOnBorrow"));
            log.info("redisPool初始化成功.");
        } catch (Exception e) {
            log.error("redisPool初始化失败.");
            e.printStackTrace();
            // Wrapping keeps the original exception as the cause, so the missing or bad setting
            // still shows in the startup error.
            throw new IllegalStateException("redisPool初始化失败.", e);
        }

        return poolConfig;
    }

    /**
     * 配置Spring Data Redis.
     *
     * @param poolConfig 连接池配置.
     * @return JedisConnectionFactory.
     */
    @Bean(name = "jedisConnectionFactory")
    public JedisConnectionFactory jedisConnectionFactory(JedisPoolConfig poolConfig) {
        JedisConnectionFactory jedisConnectionFactory = new JedisConnectionFactory();
        try {
            // Read again here instead of shared with poolConfig, so each bean gets its settings on
            // its own.
            RedisConfiguration redisConfiguration = RedisConfiguration.getConfiguration();
            jedisConnectionFactory.setHostName(redisConfiguration.getString("redis.host"));
            String password = redisConfiguration.getString("redis.password");
            // A blank or empty password leaves the factory without one, so a server that needs no
            // password still works.
            if (StringUtil.isNotBlank(password)) {
                jedisConnectionFactory.setPassword(password);
            }
            jedisConnectionFactory.setPort(redisConfiguration.getInt("redis.port"));
            jedisConnectionFactory.setDatabase(redisConfiguration.getInt("redis.database"));
            jedisConnectionFactory.setTimeout(redisConfiguration.getInt("redis.timeout"));
            // This is the poolConfig bean built above, which Spring passes in, so the limits set
            // there apply to this factory's pool.
            jedisConnectionFactory.setPoolConfig(poolConfig);
            jedisConnectionFactory.setUsePool(true);
            log.info("redis连接池管理工厂初始化成功.");
        } catch (Exception e) {
            log.error("redis连接池管理工厂初始化失败.");
            e.printStackTrace();
            throw new IllegalStateException("redis连接池管理工厂初始化失败.", e);
        }

        return jedisConnectionFactory;
    }

    /**
     * 配置RedisTemplate.
     * @param jedisConnectionFactory JedisConnectionFactory.
     * @return RedisTemplate.
     */
    @Bean(name = "redisTemplate")
    public RedisTemplate redisTemplate(JedisConnectionFactory jedisConnectionFactory) {
        RedisTemplate redisTemplate = new RedisTemplate();
        try {
            redisTemplate.setConnectionFactory(jedisConnectionFactory);
            // Declared for Object so one serializer can handle every value type; the ObjectMapper
            // below adds the type names this needs.
            Jackson2JsonRedisSerializer jackson2JsonRedisSerializer = new Jackson2JsonRedisSerializer(Object.class);
            ObjectMapper om = new ObjectMapper();
            // Lets Jackson read and write fields directly, private ones included, so value classes
            // need no getters or setters.
            om.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.ANY);
            // Writes the class name into the JSON of non-final types, so values come back as their
            // own type and not as plain maps, because the serializer is declared for Object. Only
            // bap, JDK and array types are read back.
            om.activateDefaultTyping(BasicPolymorphicTypeValidator.builder().allowIfSubType("bap.")
                    .allowIfSubType("java.").allowIfSubTypeIsArray().build(),
                    ObjectMapper.DefaultTyping.NON_FINAL);
            jackson2JsonRedisSerializer.setObjectMapper(om);
            StringRedisSerializer stringRedisSerializer = new StringRedisSerializer();
            // Keys stay plain strings, which matches the String keys made by keyGenerator.
            redisTemplate.setKeySerializer(stringRedisSerializer);
            redisTemplate.setHashKeySerializer(stringRedisSerializer);
            // Plain values and hash values share the same JSON serializer, so both are read back
            // as the same typed objects.
            redisTemplate.setValueSerializer(jackson2JsonRedisSerializer);
            redisTemplate.setHashValueSerializer(jackson2JsonRedisSerializer);
            // Called by hand so that its check for a connection factory and its default setup run
            // inside this try block.
            redisTemplate.afterPropertiesSet();
            log.info("redisTemplate初始化成功.");
        } catch (Exception e) {
            log.error("redisTemplate初始化失败.");
            // Unlike the pool and factory beans, a failure here is only logged and the template is
            // still returned as far as it was set up.
            e.printStackTrace();
        }

        return redisTemplate;
    }

    /**
     * 配置Redis服务.
     * @param template RedisTemplate.
     * @return RedisDao.
     */
    @Bean(name = "redisDao")
    public RedisDao redisService(RedisTemplate template) {
        // Starts as null, so if the constructor throws, the bean method returns null.
        RedisDao redisDao = null;
        try {
            redisDao = new RedisDao(template);
            log.info("redisService初始化成功.");
        } catch (Exception e) {
            log.error("redisService初始化失败.");
            e.printStackTrace();
        }

        // Returns the DAO built around the redisTemplate bean.
        return redisDao;
    }
}
