package kr.co.mivolix.common.inf.redis;

import org.json.simple.JSONObject;

/**
 * Called once per message on a subscribed channel, with its name.
 */
public interface RedisSubscribeIF {

    /** 구독한 채널의 메세지를 받는다. */
    void receiveMessage(String channel, JSONObject message);
}
