/*
 * Declares remote operations that push a PushEvent to one user, a list of users, everyone, a
 * group, or a group plus user.
 */
package cn.com.gallania.proxy.api.event;

import cn.com.duiba.boot.netflix.feign.AdvancedFeignClient;

import java.util.List;
import java.util.Map;

@AdvancedFeignClient
public interface RemotePushEvent {

    void pushEventByUseId(Long uid, PushEvent event);

    void pushEventByUseIds(List<Long> uids, PushEvent event);

    /**
     * Each key is a user id paired with its own event, so one call can send different events to
     * different users.
     */
    void pushEventByMap(Map<Long, PushEvent> uids);

    void pushEventAll(PushEvent event);

    void pushEventAllByGroupId(Long groupId, PushEvent event);

    void pushEventGroupAndUse(Long groupId, Long userId, PushEvent event);
}
