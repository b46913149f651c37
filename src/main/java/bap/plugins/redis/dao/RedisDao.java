/*
 * Holds the RedisTemplate passed to the constructor in a final field; no operations use it yet.
 */
package bap.plugins.redis.dao;

import org.springframework.data.redis.core.RedisTemplate;

/**
 * Redis服务.
 */
public class RedisDao {
    private final RedisTemplate redisTemplate;

    /**
     * 构造Redis服务.
     * @param redisTemplate RedisTemplate.
     */
    public RedisDao(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }
}
