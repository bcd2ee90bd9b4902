package cn.com.gallania.proxy.biz.mina;

import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.mina.core.session.IoSession;

/**
 * session 管理中心
 */
public class SessionManager {
	/**
	 * business id
	 */
	public static final String CLIENT_ID = "clientId";

	private static final ConcurrentMap<Integer,ConcurrentMap<String,IoSession>> sessionMaps = new ConcurrentHashMap<>();

	private static class ManagerInstance{
		private static final SessionManager INSTANCE = new SessionManager();
	}

	/**
	 * session manager instance
	 * @return return a singleton manager instance.
	 */
	public static final SessionManager getInstance(){
		return ManagerInstance.INSTANCE;
	}

	private SessionManager(){}

	/**
	 * 添加一个 session
	 * @param clientId The clientId parameter is clientId or deviceId
	 * @param ioSession The ioSession parameter is the client session.
	 */
	public void add(int toType, String clientId, IoSession ioSession){
		Preconditions.checkNotNull(toType);
		Preconditions.checkNotNull(clientId);
		Preconditions.checkNotNull(ioSession);
		synchronized (ManagerInstance.INSTANCE) {
			ioSession.setAttribute(CLIENT_ID, clientId);
			ConcurrentMap<String,IoSession> sessions = sessionMaps.get(toType);
			if(null == sessions){
				sessions = new ConcurrentHashMap<>();
				sessionMaps.put(toType,sessions);
			}
			sessions.put(clientId,ioSession);
		}
	}

	/**
	 * 移除一个session
	 * @param session The session parameter is client session.
	 */
	public void remove(IoSession session) {
		Preconditions.checkNotNull(session);
		String clientId = (String) session.getAttribute(CLIENT_ID);
		session.close(true);
		// a session that never registered has no clientId
		if(null == clientId){
			return;
		}
		sessionMaps.entrySet().forEach(entry->{
			ConcurrentMap<String,IoSession> concurrentMap = entry.getValue();
			concurrentMap.remove(clientId, session);
		});
	}

	/**
	 * 移除所有的session
	 */
	public void removeAll(){
		sessionMaps.entrySet().forEach(entry->{
			ConcurrentMap<String,IoSession> concurrentMap = entry.getValue();
			concurrentMap.entrySet().forEach(inEntry->{inEntry.getValue().close(true);});
		});
		sessionMaps.clear();
	}

	/**
	 * get session from clientId.
	 *
	 * @param toType
	 * @param bizId clientId is key of ioSession
	 * @return
	 */
	public IoSession get(Integer toType,String bizId){
		Preconditions.checkNotNull(toType);
		Preconditions.checkNotNull(bizId);
		ConcurrentMap<String, IoSession> concurrentMap = sessionMaps.get(toType);
		if(null == concurrentMap){
			return null;
		}
		return concurrentMap.get(bizId);
	}

	/**
	 * get sessions from ConnectionType value.
	 *
	 * @param toType
	 * @return
	 */
	public Map<String, IoSession> getSessionByType(Integer toType) {
		Preconditions.checkNotNull(toType);
		ConcurrentMap<String, IoSession> sessionConcurrentMap = sessionMaps.get(toType);
		if(null == sessionConcurrentMap){
			return null;
		}
		return Collections.unmodifiableMap(sessionConcurrentMap);
	}

	public Map<Integer,ConcurrentMap<String,IoSession>> getSessionsMap() {
		return Collections.unmodifiableMap(sessionMaps);
	}

	public Map<String,IoSession> getSessionsMap(Integer requestCode) {
		ConcurrentMap<String, IoSession> concurrentMap = sessionMaps.get(requestCode);
		if(null == concurrentMap){
			return null;
		}
		return Collections.unmodifiableMap(concurrentMap);
	}
}
