/*
 * Holds a Bluetooth RFCOMM connection to one device and service UUID open using four polling
 * threads launched by Start. The connector reopens the socket whenever IsConnect is false, and the
 * reader forwards available bytes to ReceiveHandler. The writer drains SendBytesList one entry per
 * 500 ms, and a watchdog closes the socket after CheckOfflineTime seconds without traffic.
 * Connection changes go to ConnectHandler as what 1 or 0, and every thread shares IsConnect,
 * _BluetoothSocket and LastActivitiesTime until Destroy sets IsDestroy.
 */
package com.cynoria.uuzodll;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

//蓝牙字符串数据接受和处理
public class Socket_BTClient {

    public volatile Boolean IsConnect = false;//是否已连接
    public volatile Boolean IsDestroy = false;//是否已被销毁
    public BluetoothDevice _BluetoothDevice;
    public UUID _UUID;
    public volatile BluetoothSocket _BluetoothSocket;
    public Date LastActivitiesTime = new Date();//最后活动时间
    /**
     * Checked once a second by the watchdog against LastActivitiesTime; the three-argument
     * constructor overrides the 30-second default.
     */
    public long CheckOfflineTime = 30;//检查是否断线的时间(秒)

    /**
     * Additions, removals and Destroy's clear lock on the list itself.
     */
    public List<byte[]> SendBytesList = new ArrayList<>();//需要发送的数据列表


    /**
     * Checked for null at each use, so notifications raised while these are unset are simply
     * dropped.
     */
    public Handler ConnectHandler = null;//连接状态,what:1=已连接,0=连接失败或断线
    public Handler ReceiveHandler = null;//what==0,obj为收到的byte[]


    /**
     * The constructors only store values; nothing connects until Start.
     */
    public Socket_BTClient(BluetoothDevice device, UUID uuid) {
        this._BluetoothDevice = device;
        this._UUID = uuid;
    }

    public Socket_BTClient(BluetoothDevice device, UUID uuid, long checkOfflineTime) {
        this._BluetoothDevice = device;
        this._UUID = uuid;
        this.CheckOfflineTime = checkOfflineTime;
    }

    //启线程
    public void Start() {
        // A Thread can be started only once, so a second Start, or Start after Destroy, throws
        // IllegalThreadStateException.
        Thread_Socket_Connect.start();
        Thread_Socket_Receive.start();
        Thread_Socket_Send.start();
        Thread_Socket_CheckOffline.start();
    }

    //关闭
    public void Close() {
        // Each stream and the socket are closed in separate try blocks so one failure does not
        // skip the rest; clearing IsConnect makes the connector thread reconnect on its next pass.
        if (this._BluetoothSocket != null) {
            try {
                this._BluetoothSocket.getInputStream().close();
            } catch (Exception ex) {
            }
            try {
                this._BluetoothSocket.getOutputStream().close();
            } catch (Exception ex) {
            }
            try {
                this._BluetoothSocket.close();
            } catch (Exception ex) {
            }
            this._BluetoothSocket = null;
        }
        this.IsConnect = false;
    }

    //销毁
    public void Destroy() {
        // IsDestroy is set before Close so every loop exits; queued sends are discarded.
        this.IsDestroy = true;
        this.Close();
        synchronized (SendBytesList) {
            this.SendBytesList.clear();
        }
    }

    //检查连接状态(线程)
    Thread Thread_Socket_Connect = new Thread() {
        @Override
        public void run() {
            while (!IsDestroy) {
                try {
                    if (!IsConnect) {//is disconnect
                        Close();//close
                        // The loop makes one attempt per pass: wait 1 s, then connect, and with
                        // the 3 s sleep below a failing device is retried about every 4 s.
                        for (int i = 1; i <= 1; i++) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ex) {
                            }
                            try {
                                _BluetoothSocket = _BluetoothDevice.createRfcommSocketToServiceRecord(_UUID);
                                _BluetoothSocket.connect();
                                //connect
                                LastActivitiesTime = new Date();
                                IsConnect = true;
                                if (ConnectHandler != null)
                                    ConnectHandler.sendMessage(ConnectHandler.obtainMessage(1));
                                break;
                            } catch (Exception ex) {
                                IsConnect = false;
                                if (ConnectHandler != null)
                                    ConnectHandler.sendMessage(ConnectHandler.obtainMessage(0));
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                try {
                    Thread.sleep(3000);
                } catch (Exception ex) {
                }
            }
        }
    };

    //收消息(线程)
    Thread Thread_Socket_Receive = new Thread() {
        @Override
        public void run() {
            while (!IsDestroy) {
                if (IsConnect) {
                    try {
                        InputStream input = _BluetoothSocket.getInputStream();
                        // Reading only available() bytes keeps read from blocking; each chunk goes
                        // out as a new array under what 0, polled every 10 ms, and any exception
                        // marks the link down and reports what 0.
                        int AvailableCount = input.available();
                        if (AvailableCount > 0) {
                            byte[] incomingBuffer = new byte[AvailableCount];
                            input.read(incomingBuffer);
                            if (ReceiveHandler != null) {
                                ReceiveHandler.sendMessage(ReceiveHandler.obtainMessage(0, incomingBuffer));
                            }
                            LastActivitiesTime = new Date();//record time
                        }
                    } catch (Exception ex) {
                        IsConnect = false;
                        if (ConnectHandler != null)
                            ConnectHandler.sendMessage(ConnectHandler.obtainMessage(0));
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                }
            }
        }
    };

    //发消息(线程)
    Thread Thread_Socket_Send = new Thread() {
        @Override
        public void run() {
            while (!IsDestroy) {
                try {
                    // The head entry is removed whether it was sent, the write failed, or the link
                    // was down, so data reaching the head while disconnected is lost.
                    if (SendBytesList.size() > 0) {
                        byte[] bytes;
                        if (IsConnect) {
                            synchronized (SendBytesList) {
                                bytes = SendBytesList.get(0);
                            }
                            try {
                                OutputStream Output = _BluetoothSocket.getOutputStream();
                                Output.write(bytes);
                                Output.flush();
                                LastActivitiesTime = new Date();//record time
                            } catch (Exception ex) {
                                //send fail
                                IsConnect = false;
                                if (ConnectHandler != null)
                                    ConnectHandler.sendMessage(ConnectHandler.obtainMessage(0));
                            }
                        }
                        //send ok or connect fail
                        synchronized (SendBytesList) {
                            SendBytesList.remove(0);
                        }
                    }
                } catch (Exception ex) {
                }
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                }
            }
        }
    };

    //检查离线(线程)
    Thread Thread_Socket_CheckOffline = new Thread() {
        @Override
        public void run() {
            while (!IsDestroy) {
                try {
                    // When connected and the time from Common.DateAddSeconds(LastActivitiesTime,
                    // CheckOfflineTime) is already past, the socket is closed and what 0 sent;
                    // Close clears IsConnect, so the connector reopens it.
                    if (IsConnect && Common.DateAddSeconds(LastActivitiesTime, CheckOfflineTime).before(new Date())) {
                        //超过CheckOfflineTime秒无接收和发送活动
                        Close();
                        if (ConnectHandler != null)
                            ConnectHandler.sendMessage(ConnectHandler.obtainMessage(0));
                    }
                } catch (Exception ex) {
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                }
            }
        }
    };


    //添加发送byte[]数据
    public void SendBytesList_Add(byte[] bytes) {
        // Null or empty arrays are ignored; others are queued even while disconnected.
        if (bytes != null && bytes.length > 0)
            synchronized (SendBytesList) {
                this.SendBytesList.add(bytes);
            }
    }

}
