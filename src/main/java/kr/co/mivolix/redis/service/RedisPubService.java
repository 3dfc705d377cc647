/*
 * Publishes messages to Redis channels through the injected RedisTemplate and logs each outgoing
 * payload. Arbitrary objects are first turned into a JSONObject by a Jackson round trip, while
 * JSONObject payloads are sent as given.
 */
package kr.co.mivolix.redis.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import lombok.RequiredArgsConstructor;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RedisPubService {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private final RedisTemplate<String, Object> redisTemplate;

    public void publish(ChannelTopic topic, Object sendMessage) throws Exception {

        // Conversion runs before logging, so the log shows the same JSONObject that is sent; a
        // Jackson failure propagates and nothing is published.
        JSONObject sendJSON = toJSONObject(sendMessage);
        logger.info("SEND MESSAGE :: " + sendJSON);
        redisTemplate.convertAndSend(topic.getTopic(), sendJSON );
        
    }

    public void publish(ChannelTopic topic, JSONObject obj) {
        logger.info("SEND MESSAGE :: " + obj);
        redisTemplate.convertAndSend(topic.getTopic(), obj);
    }
    
    public JSONObject toJSONObject(Object obj) throws Exception {
        
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
        String jsonString = objectMapper.writeValueAsString(obj);
        // Writing a JSON string and reading it back yields a map-shaped JSONObject of the object's
        // serialized properties; INDENT_OUTPUT only changes whitespace in the intermediate string.
        return objectMapper.readValue(jsonString, JSONObject.class);
    }
    
}
