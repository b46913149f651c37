/*
 * Loads the plugin's Spring context, stores args[1] under key args[0] through the redisTemplate
 * bean, then reads the value back and prints it; the context is closed when main returns.
 */
package bap.plugins.redis.config;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 示例: 宿主加载插件, 存入并读出一个值.
 */
public class RedisExample {
    /**
     * 入口.
     * @param args key和value.
     */
    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RedisConfig.class)) {
            RedisTemplate template = context.getBean("redisTemplate", RedisTemplate.class);
            // Needs at least two arguments; with fewer, this line throws
            // ArrayIndexOutOfBoundsException.
            template.opsForValue().set(args[0], args[1]);
            System.out.println(template.opsForValue().get(args[0]));
        }
    }
}
