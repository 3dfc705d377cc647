/*
 * Sets up Redis access over a Lettuce connection and turns on Spring Session so HTTP sessions are
 * kept in Redis. The connection factory bean is injected into both the template and the listener
 * container, so both use the same Redis server. The component scan over the whole package tree
 * brings in the services and listeners that use these beans.
 */
package kr.co.mivolix.redis.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.session.data.redis.config.annotation.web.http.EnableRedisHttpSession;

@Configuration
@EnableRedisHttpSession
@ComponentScan("kr.co.mivolix")
public class RedisConfig {

    /** localhost:6379 의 redis 에 접속한다. */
    @Bean
    public LettuceConnectionFactory redisConnectionFactory() {
        // The no-argument constructor uses Lettuce's default standalone settings; a host, port or
        // password would have to be passed in here.
        return new LettuceConnectionFactory();
    }

    /** key 는 String, value 는 JSON 으로 직렬화한다. */
    @Bean
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(connectionFactory);
        // Only plain key and value serializers are set, so hash keys and hash values fall back to
        // the template default, which is JDK serialization.
        redisTemplate.setKeySerializer(new StringRedisSerializer());
        // The generic JSON serializer writes type information into each value, so a value read
        // back comes out as its original class.
        redisTemplate.setValueSerializer(new GenericJackson2JsonRedisSerializer());
        return redisTemplate;
    }

    /** 채널(room) 구독에 쓰는 컨테이너 */
    @Bean
    public RedisMessageListenerContainer redisMessageListener(RedisConnectionFactory connectionFactory) {
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        // No listeners are added here; the container is started by the Spring lifecycle, and
        // channels are added to it later at runtime.
        container.setConnectionFactory(connectionFactory);
        return container;
    }
}
