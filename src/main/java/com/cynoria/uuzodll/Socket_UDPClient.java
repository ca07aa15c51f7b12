/*
 * Sends queued datagrams to ServerIP:ServerPort and forwards the replies to ReceiveHandler as what
 * 0 messages, using three background threads. The socket is created lazily by the send thread when
 * data is queued. It is recreated by Socket_Init after any send or receive error, an empty
 * datagram, or a receive timeout. SocketIsFirstSend gates the other two threads: Socket_Close
 * clears it, and it is set again only after the new socket has sent once. Replies are therefore
 * listened for only after something was sent. Start may be called only once.
 */
package com.cynoria.uuzodll;

import android.os.Handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class Socket_UDPClient
{
	private String ServerIP;
	private int ServerPort;
	private int ReceiveTimeOut;
	private Handler ReceiveHandler;
	private volatile DatagramSocket _DatagramSocket = null;
	/**
	 * A receiveTimeOut of zero or less disables the inactivity reset done by the timeout thread.
	 */
	public Socket_UDPClient(String ipString, int port,int receiveTimeOut,Handler receiveHandler)
	{
		this.ServerIP = ipString;
		this.ServerPort = port;
		this.ReceiveTimeOut = receiveTimeOut;
		this.ReceiveHandler = receiveHandler;
	}
	
	private volatile Boolean IsDestroy = false;
	/**
	 * This is true once the current socket has sent at least one datagram. The receive and timeout
	 * threads only act while it is true.
	 */
	private Boolean SocketIsFirstSend = true;
	private Date LastActivitiesTime = new Date();
	/**
	 * The list is synchronized because Send runs on the caller's thread while the send thread
	 * reads and removes items.
	 */
	private List<byte[]> SendList = Collections.synchronizedList(new ArrayList<byte[]>());
	
	/**
	 * 启动Socket 
	 */
	public void Start()
	{ 
		//三个线程：发送、接收、超时检测
		Thread_TimeToSend.start();
		Thread_TimeToReceive.start();
		Thread_TimeToDoing.start();
	}
	
	/**
	 * 请求Socket 进行完全销毁   destroy毁灭
	 */
	public void Destroy()
	{
		this.IsDestroy = true;
		Socket_Close();
	}
	
	/**
	 * 发送Socket 字节数据
	 */
	public void Send(byte[] bytes) {
		if (bytes != null) {
			try {
				this.SendList.add(bytes);
			} catch (Exception ex) {
			}
		}
	}
	
	/**
	 * Both Socket_Init and Socket_Close are synchronized on this object, so the nested
	 * Socket_Close call reenters the same monitor. The early return after Destroy stops error
	 * paths from reopening a socket.
	 */
	private synchronized void Socket_Init()
	{
		Socket_Close();
		if (IsDestroy)
			return;
		try
		{
			//创建套接字并连接到服务器地址
			_DatagramSocket = new DatagramSocket();
			// For UDP, connect only fixes the remote address the socket sends to and accepts from.
			// No handshake takes place, so an unreachable server does not fail here.
			_DatagramSocket.connect(InetAddress.getByName(ServerIP) , ServerPort);			
		}
		catch (Exception e)
		{
		}
	}
	
	private synchronized void Socket_Close()
	{
		if (_DatagramSocket != null)
		{
			try
			{
				_DatagramSocket.close();
			}
			catch (Exception e)
			{
			}
			_DatagramSocket = null;
		}
		// This is cleared so the receive and timeout threads pause until the fresh socket has sent
		// something.
		SocketIsFirstSend = false;
	}
	
	private Thread Thread_TimeToSend = new Thread()
	{
		@Override
		public void run()
		{
			while (IsDestroy == false)
			{
				if (SendList.size() > 0)
				{
					try
					{
						if (_DatagramSocket == null)
							Socket_Init();
						if (_DatagramSocket != null)
						{
							// The head item is only read here. It is removed after a successful
							// send, so an item whose send throws stays first and is retried after
							// Socket_Init.
							byte[] _SendLDataBytes = SendList.get(0);
							DatagramPacket sendPacket = new DatagramPacket(_SendLDataBytes, _SendLDataBytes.length, InetAddress.getByName(ServerIP), ServerPort);
							_DatagramSocket.send(sendPacket);
							// The timer restarts only on the first send of each socket. Later
							// sends leave it alone, so only replies keep the socket alive.
							if (SocketIsFirstSend == false)
							{
								SocketIsFirstSend = true;
								LastActivitiesTime = new Date();
							}
							SendList.remove(0);
						}
					}
					catch (Exception e)
					{
						Socket_Init();
					}
				}
				
				try
				{
					// The loop polls every 10 ms while a backlog remains and once a second when
					// idle.
					Thread.sleep(SendList.size() > 0 ? 10 : 1000);
				}
				catch (Exception e)
				{
				}
			}
		}
	};
	private Thread Thread_TimeToReceive = new Thread()
	{
		@Override
		public void run()
		{
			while (IsDestroy == false)
			{
				if (_DatagramSocket != null && SocketIsFirstSend == true)
				{
					try
					{
						// A datagram longer than 1024 bytes is cut to this size by DatagramPacket,
						// and the excess is lost.
						byte _BuferByte[] = new byte[1024];
						DatagramPacket _DatagramPacket = new DatagramPacket(_BuferByte, _BuferByte.length, InetAddress.getByName(ServerIP), ServerPort);
						// This call blocks. When Destroy closes the socket, it throws, and the
						// catch's Socket_Init returns at once because IsDestroy is already set.
						_DatagramSocket.receive(_DatagramPacket);
						int _ReceiveCount = _DatagramPacket.getLength();
						byte[] _ReceiveLDataBytes = _DatagramPacket.getData();
						if (_ReceiveCount <= 0)
						{
							Socket_Init();
						}
						else if (_ReceiveCount <= _ReceiveLDataBytes.length)
						{
							if (ReceiveHandler != null)
							{
								ReceiveHandler.sendMessage(ReceiveHandler.obtainMessage(0, Arrays.copyOfRange(_ReceiveLDataBytes, 0, _ReceiveCount)));
							}
							LastActivitiesTime = new Date();
						}
					}
					catch (Exception e)
					{
						Socket_Init();
					}
				}
				
				try
				{
					Thread.sleep(_DatagramSocket != null ? 10 : 1000);
				}
				catch (Exception e)
				{
				}
			}
		}
	};	
	private Thread Thread_TimeToDoing = new Thread()
	{
		@Override
		public void run()
		{
			while (IsDestroy == false)
			{
				// Example: with ReceiveTimeOut 30 and LastActivitiesTime older than the deadline
				// Common.DateAddSeconds returns, the socket is rebuilt and must send again before
				// listening resumes.
				if (ReceiveTimeOut > 0 && _DatagramSocket != null && SocketIsFirstSend == true && Common.DateAddSeconds(LastActivitiesTime, ReceiveTimeOut).before(new Date()))
				{
					Socket_Init();
				}
				
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
				}
			}
		}
	};
}
