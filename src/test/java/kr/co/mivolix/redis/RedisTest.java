/*
 * Integration tests that need a running Redis. They start the Spring context from RedisConfig plus
 * Recorder, and they share that context, the room listener, the publisher and the template through
 * static fields set once per class. One test serves a session through embedded Jetty and checks
 * that the session lands in Redis. The other test walks a room through subscribe, publish, a bad
 * payload and unsubscribe, checking Redis subscriber counts and the messages that Recorder
 * captures.
 */
package kr.co.mivolix.redis;

import static org.junit.Assert.*;

import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;

import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kr.co.mivolix.common.inf.redis.RedisSubscribeIF;
import kr.co.mivolix.redis.config.Initializer;
import kr.co.mivolix.redis.config.RedisConfig;
import kr.co.mivolix.redis.listener.RedisListener;
import kr.co.mivolix.redis.service.RedisPubService;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Primary;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.SpringServletContainerInitializer;

public class RedisTest {

    /** 받은 메세지를 기록한다. */
    @Primary
    static class Recorder implements RedisSubscribeIF {
        /**
         * The queue is static and never cleared, so it is shared by every test. It is a blocking
         * queue so the listener thread can add entries while the test thread waits with a timeout.
         */
        static final BlockingQueue<Map.Entry<String, JSONObject>> received = new LinkedBlockingQueue<>();

        public void receiveMessage(String channel, JSONObject message) {
            // Map.entry throws on a null channel or message.
            received.add(Map.entry(channel, message));
        }
    }

    private static AnnotationConfigApplicationContext context;
    private static RedisListener listener;
    private static RedisPubService pub;
    private static RedisTemplate<String, Object> redisTemplate;

    @BeforeClass
    public static void start() {
        // Recorder has no stereotype annotation, so it is registered explicitly beside the config.
        context = new AnnotationConfigApplicationContext(RedisConfig.class, Recorder.class);
        listener = context.getBean(RedisListener.class);
        pub = context.getBean(RedisPubService.class);
        redisTemplate = context.getBean("redisTemplate", RedisTemplate.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    /** 채널 구독자 수가 count 가 될 때까지 기다린다. */
    private static void awaitSubscribers(String channel, long count) throws InterruptedException {
        // The loop polls at most 50 times, 100 ms apart, for about 5 seconds, and stops early once
        // the count matches. The assertion after it then reports the last count seen.
        for (int i = 0; i < 50 && subscribers(channel) != count; i++) {
            Thread.sleep(100);
        }
        assertEquals(count, subscribers(channel));
    }

    private static long subscribers(String channel) {
        // This runs PUBSUB NUMSUB through the native async connection. The reply map holds just
        // the one requested channel, keyed by byte[], so its single value is taken instead of
        // looked up.
        return redisTemplate.execute((RedisCallback<Long>) c -> ((RedisClusterAsyncCommands<byte[], byte[]>) c.getNativeConnection())
                .pubsubNumsub(channel.getBytes()).toCompletableFuture().join().values().iterator().next());
    }

    @Test
    public void startsInJettyWithSessionsInRedis() throws Exception {
        // Port 0 picks a free port, and server.getURI later gives the real address.
        Server server = new Server(0);
        ServletContextHandler handler = new ServletContextHandler();
        // This runs Spring's servlet initializer with Initializer as the class to start, as a
        // servlet container would.
        handler.addBean(new ServletContextHandler.Initializer(handler, new SpringServletContainerInitializer(), Set.of(Initializer.class)));
        handler.addServlet(new ServletHolder(new HttpServlet() {
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws java.io.IOException {
                // getSession() creates the session and returns its id in the body.
                resp.getWriter().print(req.getSession().getId());
            }
        }), "/");
        server.setHandler(handler);
        server.start();
        try {
            URLConnection con = new URL(server.getURI().toString()).openConnection();
            String id = new String(con.getInputStream().readAllBytes());
            assertTrue(con.getHeaderField("Set-Cookie").startsWith("SESSION="));
            // The body id is used because Spring Session stores each session under this key
            // prefix, while the cookie value is encoded.
            assertTrue(redisTemplate.hasKey("spring:session:sessions:" + id));
        } finally {
            server.stop();
        }
    }

    @Test
    public void roomJobs() throws Exception {
        listener.registListener("room1");
        // Registering the same room twice must still leave one room and one Redis subscriber.
        listener.registListener("room1");
        assertEquals(Set.of("room1"), listener.findAllRoom());
        awaitSubscribers("room1", 1);

        pub.publish(listener.findChannel("room1"), Map.of("name", "kim", "age", 3));
        // poll returns null after 5 seconds with no message, which then fails on getKey.
        Map.Entry<String, JSONObject> got = Recorder.received.poll(5, TimeUnit.SECONDS);
        assertEquals("room1", got.getKey());
        // The expected age is 3L because json-simple parses integer numbers as Long.
        assertEquals(new JSONObject(Map.of("name", "kim", "age", 3L)), got.getValue());

        // JSON 이 아닌 본문은 버리고 다음 메세지는 받는다.
        redisTemplate.execute((RedisCallback<Long>) c -> c.publish("room1".getBytes(), "not json".getBytes()));
        pub.publish(listener.findChannel("room1"), new JSONObject(Map.of("text", "hi")));
        // The next entry must be "hi", which shows the raw text added nothing to the queue ahead
        // of it.
        assertEquals("hi", Recorder.received.poll(5, TimeUnit.SECONDS).getValue().get("text"));

        listener.removeListener("room1");
        assertNull(listener.findChannel("room1"));
        assertTrue(listener.findAllRoom().isEmpty());
        awaitSubscribers("room1", 0);
        // This is sent only after NUMSUB reaches 0, so the null poll shows nothing is subscribed
        // and is not a race.
        redisTemplate.convertAndSend("room1", "late");
        assertNull(Recorder.received.poll(500, TimeUnit.MILLISECONDS));
    }
}
