/*
 * Handles messages on subscribed channels by logging each channel and JSON message at info level,
 * and does nothing else with them.
 */
package kr.co.mivolix.redis.service;

import kr.co.mivolix.common.inf.redis.RedisSubscribeIF;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class RedisReceiveService implements RedisSubscribeIF {

    private Logger logger = LoggerFactory.getLogger(this.getClass());

    /** 구독한 채널의 메세지를 받는다. */
    @Override
    public void receiveMessage(String channel, JSONObject message) {
        logger.info("RECEIVE MESSAGE :: " + channel + " :: " + message);
    }
}
