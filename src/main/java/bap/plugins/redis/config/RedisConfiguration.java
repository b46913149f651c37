package bap.plugins.redis.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Redis插件配置, 读取类路径上的redis.properties.
 */
public class RedisConfiguration {
    private static RedisConfiguration configuration;

    private final Properties properties = new Properties();

    private RedisConfiguration() throws IOException {
        try (InputStream in = RedisConfiguration.class.getClassLoader().getResourceAsStream("redis.properties")) {
            properties.load(in);
        }
    }

    /**
     * 获取配置, 只加载一次.
     * @return RedisConfiguration.
     * @throws IOException 读取redis.properties失败.
     */
    public static synchronized RedisConfiguration getConfiguration() throws IOException {
        if (configuration == null) {
            configuration = new RedisConfiguration();
        }
        return configuration;
    }

    /**
     * 读取字符串配置.
     * @param key 配置名.
     * @return 配置值, 没有时为null.
     */
    public String getString(String key) {
        return properties.getProperty(key);
    }

    /**
     * 读取整数配置.
     * @param key 配置名.
     * @return 配置值.
     */
    public int getInt(String key) {
        return Integer.parseInt(getString(key));
    }

    /**
     * 读取长整数配置.
     * @param key 配置名.
     * @return 配置值.
     */
    public long getLong(String key) {
        return Long.parseLong(getString(key));
    }

    /**
     * 读取布尔配置.
     * @param key 配置名.
     * @return 配置值.
     */
    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }
}
