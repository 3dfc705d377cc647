/*
 * Receives messages from subscribed Redis channels as the listener the container invokes, and
 * hands each one to RedisSubscribeIF as a channel name plus a JSONObject. The raw body is decoded
 * as text, stripped of class-name type markers, and parsed with json-simple.
 */
package kr.co.mivolix.redis.service;

import kr.co.mivolix.common.inf.redis.RedisSubscribeIF;

import lombok.RequiredArgsConstructor;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RedisSubService implements MessageListener {

    private static final Logger log = LoggerFactory.getLogger(RedisSubService.class);
    private final RedisTemplate redisTemplate;
    private final RedisSubscribeIF redisSubscribeIF;

    /** redis 로 부터 메세지를 구독한다. */
    @Override
    public void onMessage(Message message, byte[] pattern) {
        
        try {
            // Both the channel bytes and the body bytes are decoded with the template's string
            // serializer, not its value serializer, so they arrive as plain text.
            String channel = (String) redisTemplate.getStringSerializer().deserialize(message.getChannel());
            String subscribeMessage = (String) redisTemplate.getStringSerializer().deserialize(message.getBody());
            
            // Each marker is removed first with its trailing comma and then bare, so that a marker
            // followed by another key leaves no dangling comma in the JSON.
            subscribeMessage = subscribeMessage.replaceAll("\"org.json.simple.JSONArray\",", "");
            subscribeMessage = subscribeMessage.replaceAll("\"org.json.simple.JSONArray\"", "");
            subscribeMessage = subscribeMessage.replaceAll("\"@class\":\"org.json.simple.JSONObject\",", "");
            subscribeMessage = subscribeMessage.replaceAll("\"@class\":\"org.json.simple.JSONObject\"", "");
            
            JSONParser parser = new JSONParser();
            JSONObject object = (JSONObject) parser.parse(subscribeMessage);
            // Drops any top-level "@class" entry that remains after the text replacements, so the
            // receiver sees only data keys.
            object.remove("@class");
            
            redisSubscribeIF.receiveMessage(channel, object);
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }
}
