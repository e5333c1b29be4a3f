/*
 * Holds shared server state: the current session and connection listeners, a list, two growable
 * byte buffers, two locks and an object pool. The setters and getters read and write the fields
 * directly, without taking either lock. clearSession nulls the session, so getSession returns null
 * until setSession is called again.
 */
package com.belnenex.emedia.server;

import com.belnenex.emedia.server.utils.ExpandableByteBuffer;
import com.belnenex.emedia.server.utils.ObjectPool;
import com.belnenex.remotedebug.BaseAppContext;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppContext extends BaseAppContext {

	private FrameResultListener session;
	private ConnectionListener connection;
	private List list;
	private ExpandableByteBuffer decodeBuffer = new ExpandableByteBuffer();
	private ExpandableByteBuffer sendBuffer = new ExpandableByteBuffer();
	private Lock sessionLocker = new ReentrantLock();
	private Lock connectionLocker = new ReentrantLock();
	private ObjectPool cache = new ObjectPool();

	public void clearSession() {
		this.session = null;
	}

	public void setSession(FrameResultListener current) {
		this.session = current;
	}

	public void setConnection(ConnectionListener listener) {
		this.connection = listener;
	}

	public void setList(List list) {
		this.list = list;
	}

	public FrameResultListener getSession() {
		return session;
	}

	public ObjectPool getCache() {
		return cache;
	}
	
	public List getList() {
		return list;
	}

	public ConnectionListener getConnection() {
		return connection;
	}

}
