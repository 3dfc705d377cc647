/*
 * Tracks which Redis pub/sub channels the application listens to, keeping one ChannelTopic per
 * channel name in a shared map. registListener attaches RedisSubService to the listener container
 * only for a new name. removeListener detaches it and drops the entry, and the find methods only
 * read the map.
 */
package kr.co.mivolix.redis.listener;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import kr.co.mivolix.redis.service.RedisSubService;

import lombok.RequiredArgsConstructor;

import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RedisListener {

    private final RedisMessageListenerContainer redisMessageListener;
    private final RedisSubService redisSubService;
    
    /**
     * Static, so every instance shares one map; it stays null until init runs after injection.
     */
    private static Map<String, ChannelTopic> topics;

    @PostConstruct
    private void init(){
        topics = new HashMap<>();
    }
    
    /** 구독할 채널 전체 Find */
    public Set<String> findAllRoom(){
        return topics.keySet();
    }
    
    /** 구독할 채널 1개 Find */
    public ChannelTopic findChannel(String key) {
        return topics.get(key);
    }

    /** 선언한 channel 을 구독한다. */
    public void registListener(String key){
        ChannelTopic topic = topics.get(key);

        // Registering only when the key is absent stops a repeated call from adding a duplicate
        // listener for the same topic.
        if(topic == null){
            topic = new ChannelTopic(key);
            redisMessageListener.addMessageListener(redisSubService, topic); //구독객체, 구독채널명(Topic)
            topics.put(key, topic);
        }
    }

    /** 여기서 선언한 채널을 구독중지 한다. */
    public void removeListener(String key){
        ChannelTopic topic = topics.get(key);

        // Unknown keys are ignored, so removing the same key twice has no further effect.
        if(topic != null){
            redisMessageListener.removeMessageListener(redisSubService, topic); //구독객체, 구독채널명(Topic)
            topics.remove(key);
        }
    }
}
