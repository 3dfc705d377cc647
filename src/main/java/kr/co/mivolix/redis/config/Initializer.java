/*
 * Hooks Spring Session into the servlet container, using the RedisConfig class passed to the
 * superclass.
 */
package kr.co.mivolix.redis.config;

import org.springframework.session.web.context.AbstractHttpSessionApplicationInitializer;

public class Initializer extends AbstractHttpSessionApplicationInitializer {

    public Initializer() {
        super(RedisConfig.class);
    }
}
