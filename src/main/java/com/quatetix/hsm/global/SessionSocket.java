/*
 * Keeps a queue of SocketInfo entries for one session, identified by a label fixed at
 * construction, and hands the entries to threads one at a time. getSocketInfo blocks on the
 * vector's monitor until an entry exists, then removes the front one. addSocketInfo appends to the
 * back and addSocketInfoToHead inserts at the front, and both wake waiters when the vector goes
 * from empty to one entry. The other methods report the count and whether the entries are all
 * connected or all disconnected.
 */
package com.quatetix.hsm.global;

import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *  SessionSocket类，管理一个会话产生的所有socket信息
 * 
 */
public class SessionSocket {
	
	private int label;
	
	public SessionSocket(int label){
		this.label = label;
	}
	
	public int getLabel() {
		return label;
	}
	Logger log = GlobalData.log;
	private Vector<SocketInfo> socketVector = new Vector<SocketInfo>();

	public SocketInfo getSocketInfo() {

		log.log(Level.FINE, "Current Thread: " + Thread.currentThread().getId()
				+ " getSocketInfo in");
		SocketInfo socketInfo = null;
		synchronized (socketVector) {
			// The loop rechecks the size after each wake-up, because notifyAll wakes every waiter
			// but only one of them can take a single entry. An interrupt is logged and the thread
			// goes back to waiting.
			while (socketVector.size() == 0) {
				log.log(Level.INFO, "Current Thread: "
						+ Thread.currentThread().getId() + " getSocketInfo wait");
				try {
					socketVector.wait();
				} catch (InterruptedException e) {
					log.log(Level.SEVERE, "Current Thread: "
							+ Thread.currentThread().getId()
							+ " getSocketInfo->socketPool.wait() InterruptedException");
				}
			}
			socketInfo = socketVector.remove(0);
		}

		log.log(Level.FINE, "Current Thread: " + Thread.currentThread().getId()
				+ " getSocketInfo in");
		return socketInfo;
	}

	public void addSocketInfo(SocketInfo socketInfo) {
		log.log(Level.FINE, "Current Thread: " + Thread.currentThread().getId()
				+ " addSocketInfo in");
		synchronized (socketVector) {
			socketVector.add(socketInfo);
			// Remove All Wait From Thread
			if (socketVector.size() == 1) {

				// Threads call wait only while the vector is empty, so notifying on the first
				// added entry is enough to release them.
				socketVector.notifyAll();
				log.log(Level.INFO, "Current Thread: "
						+ Thread.currentThread().getId()
						+ " getSocketInfo notifyAll");
			}
		}
		log.log(Level.FINE, "Current Thread: " + Thread.currentThread().getId()
				+ " addSocketInfo out");
	}

	public void addSocketInfoToHead(SocketInfo socketInfo) {
		log.log(Level.FINE, "Current Thread: " + Thread.currentThread().getId()
				+ " addSocketInfo in");
		synchronized (socketVector) {
			// Index 0 makes this entry the next one getSocketInfo returns.
			socketVector.add(0,socketInfo);
			// Remove All Wait From Thread
			if (socketVector.size() == 1) {
				
				socketVector.notifyAll();
				log.log(Level.INFO, "Current Thread: "
						+ Thread.currentThread().getId()
						+ " getSocketInfo notifyAll");
			}
		}
		log.log(Level.FINE, "Current Thread: " + Thread.currentThread().getId()
				+ " addSocketInfo out");
	}

	/**
	 * Returns true for an empty vector, and so does isAllNotConnect, so both can be true at once.
	 */
	public boolean isAllConnect() {
		for (int i = 0; i < socketVector.size(); i++) {
			if (!socketVector.get(i).isConnect()) {
				return false;
			}
		}
		return true;
	}

	public int getSize() {
		return socketVector.size();
	}
	
	public boolean isAllNotConnect() {
		for (int i = 0; i < socketVector.size(); i++) {
			if (socketVector.get(i).isConnect()) {
				return false;
			}
		}
		return true;
	}
	
	
	
	
	
}
