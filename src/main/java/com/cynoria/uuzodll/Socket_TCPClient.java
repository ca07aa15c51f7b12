/*
 * Keeps one TCP connection to ServerIP:ServerPort alive using four background threads that share
 * IsConnect, IsDestroy, _Socket, SendBytesList and LastActivitiesTime. The connect thread checks
 * every ten seconds and reconnects whenever IsConnect is false. A successful connect posts what 1
 * to ConnectHandler, and every drop posts what 0 unless the client was destroyed. The receive
 * thread forwards incoming bytes to ReceiveHandler, the send thread drains the queue filled by
 * Send, and the offline thread marks the link down after a silent period. Start may be called only
 * once, because a Java Thread cannot be started twice.
 */
package com.cynoria.uuzodll;

import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Stack;

public class Socket_TCPClient 
{
	private Handler ConnectHandler;
	private Handler ReceiveHandler;
	private String ServerIP;
	private int ServerPort;
	private long CheckOfflineTime;
	private Socket _Socket;
	
	/**
	 * ipString must be non-null because it is trimmed here. The worker threads read these fields
	 * only after Start.
	 */
	public Socket_TCPClient(String ipString, int port, long checkOfflineTime,Handler connectHandler, Handler receiveHandler)
	{
		this.ServerIP = ipString.trim();
		this.ServerPort = port;
		this.CheckOfflineTime = checkOfflineTime;
		this.ConnectHandler = connectHandler;
		this.ReceiveHandler = receiveHandler;
	}
	/**
	 * Both flags are polled by all four loops. They are volatile so a change made on one thread is
	 * seen by the others.
	 */
	public volatile Boolean IsConnect = false;
	public volatile Boolean IsDestroy = false;
	/**
	 * This is refreshed on connect and on each received chunk, never on send, so the offline check
	 * measures silence from the server only.
	 */
	private Date LastActivitiesTime = new Date();
	
	/**
	 * 启动Socket              --四个线程（连接、接收、发送、掉线检测）
	 */
	public void Start()  {
		Thread_Socket_Connect.start();
		Thread_Socket_Receive.start();
		Thread_Socket_Send.start();
		Thread_Socket_CheckOffline.start();
	}
	
	/**
	 * 请求Socket 进行完全销毁  --然后线程在下次循环检测时会自己停止
	 */
	public void Destroy() {
		// The flag is set before closing so the loops exit after their current sleep, and so
		// Socket_Disconnect no longer posts what 0.
		this.IsDestroy = true;
		Socket_Destroy();
		synchronized (SendBytesList) {
			SendBytesList.clear();
		}
	}
	
	/**
	 * Although this is a Stack, the send thread removes index 0, so bytes go out in the order they
	 * were pushed.
	 */
	private final Stack<byte[]> SendBytesList = new Stack<>();
	/**
	 * 发送Socket 字节数据
	 */
	public void Send(byte[] bytes) {
		try {
			if(bytes!=null){
				if(bytes.length>0){
					// Null and empty arrays are dropped. Data queued while disconnected waits for
					// a later connect.
					SendBytesList.push(bytes);
				}
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * 重新初始化 --并断开连接
	 */
	public void ReInit(String ipString, int port) {
		this.ServerIP = ipString.trim();
		this.ServerPort = port;
		// This only clears IsConnect. The connect thread closes the old socket and dials the new
		// address on its next pass, up to about eleven seconds later.
		Socket_Disconnect();
	}
	
	private void Socket_Destroy() {
		if (this._Socket!=null) {
			try {
				this._Socket.shutdownInput();
				this._Socket.shutdownOutput();
			} catch (Exception e) {}
			
			try {
				this._Socket.getInputStream().close();
				this._Socket.getOutputStream().close();
			} catch (Exception e) {}
			
			try {
				this._Socket.close();
			} catch (Exception e) {}
			this._Socket = null;
		}
		this.IsConnect = false;
	}
	private void Socket_Connect() {
		// Any previous socket is closed first, so at most one is ever held. After Destroy, no new
		// one is opened.
		Socket_Destroy();
		if (this.IsDestroy) {
			return;
		}
		try {
			// This is a blocking connect. A failure here goes to the catch, which reports what 0
			// and leaves the retry to the connect thread.
			this._Socket = new Socket(ServerIP, ServerPort);
			this._Socket.setReceiveBufferSize(4096);
			this._Socket.setSendBufferSize(4096);
			this._Socket.setTcpNoDelay(false);
			this.LastActivitiesTime = new Date(); 
			this.IsConnect = true;
			
			if (this.ConnectHandler != null) {
				this.ConnectHandler.sendMessage(this.ConnectHandler.obtainMessage(1));
			}
		} catch (Exception e) {
			Socket_Disconnect();
		}
	}
	
	/**
	 * This marks the link down without closing the socket. The close happens in the connect
	 * thread's Socket_Destroy before it redials.
	 */
	private void Socket_Disconnect() {
		this.IsConnect = false;
		if (this.ConnectHandler != null && this.IsDestroy == false) {
			this.ConnectHandler.sendMessage(this.ConnectHandler.obtainMessage(0));
		}
	}
	
	private Thread Thread_Socket_Connect = new Thread() {
		@Override
		public void run() {
			while (IsDestroy == false) {
				if (IsConnect == false) {
					Socket_Destroy();
					try {
						Thread.sleep(1000);
					} catch (Exception e) {}
					Socket_Connect();
				}
				
				try {
					// A drop is repaired within ten seconds plus the one-second pause above.
					Thread.sleep(10000);
				} catch (Exception e) {}
			}
		}
	};
	private Thread Thread_Socket_Receive = new Thread() {
		@Override
		public void run() {
			while (IsDestroy == false) {
				try {
					if (IsConnect == true) {
						InputStream _InputStream = _Socket.getInputStream();
						// available() lets the loop poll without blocking, so it keeps rechecking
						// IsDestroy. Each chunk is posted as what 0 with the byte array as obj.
						int _ReceiveCount = _InputStream.available();
						if (_ReceiveCount > 0) {
							byte[] buffer = new byte[_ReceiveCount];
							_InputStream.read(buffer);
							if (ReceiveHandler != null && IsDestroy == false) {
								ReceiveHandler.sendMessage(ReceiveHandler.obtainMessage(0, buffer));
							}
							LastActivitiesTime = new Date();
						}
					}
				} catch (Exception e) {
					Socket_Disconnect();
				}
				
				try {
					Thread.sleep(IsConnect == true ? 100 : 500);
				} catch (Exception e) {}
			}
		}		
	};
	private Thread Thread_Socket_Send = new Thread() {
		@Override
		public void run() {
			while (IsDestroy == false) {
				try {
					// Only one queued array is written per pass, and passes are spaced by 100 ms
					// while connected.
					if (IsConnect == true && SendBytesList.empty()==false) {
						byte[] bytesLData = SendBytesList.remove(0); // oldest first
						try {
							if (_Socket != null) {
								OutputStream _OutputStream = _Socket.getOutputStream();
								_OutputStream.write(bytesLData);
								_OutputStream.flush();
							}
						} catch (Exception e) {
							Socket_Disconnect();
						}
					}
				} catch (Exception e) {}
				
				try {
					Thread.sleep(IsConnect == true ? 100 : 500);
				} catch (Exception e) {}
			}
		}	
	};
	private Thread Thread_Socket_CheckOffline = new Thread() {
		@Override
		public void run() {
			while (IsDestroy == false) {
				try {
					// If the deadline Common.DateAddSeconds builds from LastActivitiesTime and
					// CheckOfflineTime is already past, the link is marked down, and the connect
					// thread reconnects later.
					if (IsConnect == true && Common.DateAddSeconds(LastActivitiesTime, CheckOfflineTime).before(new Date())) {
						Socket_Disconnect();
					}
				} catch (Exception e) {}
				
				try {
					Thread.sleep(10 * 1000);
				} catch (Exception e) {}
			}
		}
	};
}
