/*
 * Keeps one process-wide push client running. init replaces any earlier instance, and the
 * constructor starts a message-processing thread, a 60-second heartbeat thread and a connectivity
 * receiver. Start asks an HTTP endpoint for the push server's host:port, and HttpHandler parses
 * the reply, retrying once on a second endpoint, before building a Socket_TCPClient.
 * ReceiveHandler appends raw TCP bytes to ReceiveByteList, and CheckReceiveData cuts complete
 * frames out of it and pushes them onto ReviceMessageList. The processing thread then hands each
 * frame to CheckMessage, which reports registration results and decoded messages to the listener.
 * The registered ID is kept under key "ID" in the "Push" SharedPreferences.
 */
package com.cynoria.uuzodll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;

public class PushService {
    /**
     * Passed as Result to onListener.OnStatus; with StatusResult_OK the second argument carries
     * the registered ID rather than an error text.
     */
    public static final int StatusResult_OK = 0;//初始化完成,状态结果:成功
    public static final int StatusResult_Err = -1;//初始化完成,状态结果:失败

    /**
     * OnStatus can arrive on the caller's thread from Start, on the thread whose Looper created
     * the Handlers from ConnectHandler, or on the background processing thread from CheckMessage;
     * OnMessage always comes from the background processing thread.
     */
    public interface onListener {
        void OnStatus(int Result, String Error);//初始化完成,状态结果;0=OK

        void OnMessage(int Type, String Title, String Content, String Ext, Date Time);//收到推送消息
    }

    /**
     * The static methods copy this into a local first, so a concurrent destroy() setting it to
     * null cannot change it between the null check and the use.
     */
    private static PushService instance = null;

    /**
     * Destroys the earlier instance first, so its threads, receiver and TCP client are stopped
     * before a new set starts; Start then begins the server lookup.
     */
    public static void init(Context ThisContext, String customID, onListener listener) {
        destroy();
        instance = new PushService(ThisContext, customID, listener);
        instance.Start();
    }

    public static void destroy() {
        PushService instance_Temp = instance;
        if (instance_Temp != null) {
            instance_Temp.Destroy();
            instance = null;
        }
    }

    //修改自定义ID,如果需要(外部使用)
    public static void setCustomID(String customID) {
        // Sends only when the value actually changes; Send_0x00 sends nothing unless connected and
        // registered, but the new CustomID still goes out with the next heartbeat because that
        // thread reads the field each time.
        PushService instance_Temp = instance;
        if (instance_Temp != null && !instance_Temp.CustomID.equals(customID)) {
            instance_Temp.CustomID = customID;
            instance_Temp.Send_0x00();
        }
    }

    //是否已连接到推送服务器(外部使用)
    public static Boolean IsConnected() {
        PushService instance_Temp = instance;
        return (instance_Temp != null && instance_Temp.TCPSocketClient != null && instance_Temp.TCPSocketClient.IsConnect);
    }

    //取得推送ID,如果有(外部使用)
    public static String GetID(Context ThisContext) {
        // With a Context this reads the stored ID straight from preferences, so it works even
        // before init; with null it needs a live instance; otherwise it returns "".
        String rtn = "";
        if (ThisContext == null) {
            PushService instance_Temp = instance;
            if (instance_Temp != null)
                rtn = instance_Temp.GetID();
        } else
            rtn = ThisContext.getSharedPreferences("Push", Context.MODE_PRIVATE).getString("ID", "");
        return rtn;
    }


    private Context ThisContext = null;//连接配置,Client
    public String ID = "";//服务器返回的ID
    public String CustomID = "";//用户自定义ID
    private onListener listener = null;
    /**
     * Read by both worker threads and all Handlers; once set it is never cleared, so a destroyed
     * instance cannot be restarted.
     */
    volatile Boolean IsDestroy = false;
    private BroadcastReceiver _Receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //侦听网络变化事件
                if (intent != null && intent.getAction() != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // On any connectivity change the TCP client is re-initialised against the
                    // current ServerIP and ServerPort.
                    if (TCPSocketClient != null)
                        TCPSocketClient.ReInit(ServerIP, ServerPort);
                }
            } catch (Exception ex) {
            }
        }
    };

    private PushService(Context ThisContext, String customID, onListener listener) {
        this.ThisContext = ThisContext;
        this.CustomID = customID;
        this.listener = listener;
        // An empty stored ID makes the connect and heartbeat paths send a registration frame
        // instead of a keep frame.
        this.ID = GetID();//获取本地存储的推送ID
        Log.i("PushService", "Init");
        //接收到服务器返回的消息,处理线程
        new Thread() {
            @Override
            public void run() {
                while (!IsDestroy) {
                    try {
                        // remove(0) takes the bottom of the Stack, which is the earliest pushed
                        // frame, so messages are handled in arrival order; the Stack's Vector
                        // methods are synchronized, and it is shared with the receive path.
                        if (!ReviceMessageList.empty()) { //弹出接收到的服务器返回的消息,处理
                            CheckMessage(ReviceMessageList.remove(0));
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // Polls every 100 ms while a backlog remains and every 500 ms when the
                        // list is empty.
                        Thread.sleep(ReviceMessageList.empty() ? 500 : 100);
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
        //保持心跳线程
        new Thread() {
            @Override
            public void run() {
                while (!IsDestroy) {
                    try {
                        if (TCPSocketClient != null && TCPSocketClient.IsConnect) {
                            // Same register-or-keep choice as ConnectHandler's connect case;
                            // registration sends a placeholder from Common.StringFillZeroToEnd in
                            // the 17-byte ID field.
                            if (ID.equals(""))
                                TCPSocketClient.Send(_0x01(Common.StringFillZeroToEnd("", 17), CustomID, CreateDataID()));//没有id,注册
                            else
                                TCPSocketClient.Send(_0x00(ID, CustomID, CreateDataID()));
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        Thread.sleep(60 * 1000);
                    } catch (Exception e) {
                    }
                }
            }
        }.start();
        //网络变化,要实时侦听
        try {
            IntentFilter mNetworkStateIntentFilter = new IntentFilter();
            // Registration sits inside try, so if it fails the service runs without reconnecting
            // on network changes.
            mNetworkStateIntentFilter.setPriority(Integer.MAX_VALUE);//要设最大
            mNetworkStateIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); //添加action
            if (this.ThisContext != null)
                this.ThisContext.registerReceiver(this._Receiver, mNetworkStateIntentFilter);
        } catch (Exception ex) {
        }
    }

    //获取本地存储的推送ID
    private String GetID() {
        if (this.ThisContext != null) {
            // Same preference file and key that the static GetID reads and SetID writes.
            return this.ThisContext.getSharedPreferences("Push", Context.MODE_PRIVATE).getString("ID", "");
        } else
            return "";
    }

    //设置本地存储的推送ID
    private void SetID() {
        if (this.ThisContext != null) {
            SharedPreferences.Editor editor = this.ThisContext.getSharedPreferences("Push", Context.MODE_PRIVATE).edit();
            editor.putString("ID", this.ID);
            // apply() commits to disk asynchronously, and the in-memory preference value is
            // updated at once.
            editor.apply();
        }
    }

    //初始化完成,开始运行(外部使用)
    public void Start() {
        // Without a Context there are no preferences and no HTTP request, so the error is reported
        // synchronously and the method returns; the threads started in the constructor keep
        // looping until Destroy.
        if (this.ThisContext == null) {
            Log.i("PushService", "Context is null");
            if (this.listener != null)
                this.listener.OnStatus(StatusResult_Err, "Context is null");
            return;
        }
        // The reply arrives on HttpHandler, which recognises it by the name "getpushserverinfo"
        // carried in msg.obj.
        new HttpCls2(
                ThisContext,
                HttpHandler,
                "getpushserverinfo",
                0,
                "",
                "https://push.example/?a=getpushserverinfo",
                "Get",
                null,
                10
        ).Begin();
    }

    //停止(外部使用)
    public void Destroy() {
        // The flag is set first so the loops and Handlers ignore anything that arrives during
        // teardown; unregisterReceiver throws if the receiver was never registered, hence the try.
        this.IsDestroy = true;
        if (this.TCPSocketClient != null) {
            this.TCPSocketClient.Destroy();
            this.TCPSocketClient = null;
        }
        try {
            if (this.ThisContext != null)
                this.ThisContext.unregisterReceiver(this._Receiver);
        } catch (Exception ex) {
        }
        Log.i("PushService", "Destroy");
    }

    //修改自定义ID,有用户的情况
    public void Send_0x00() {
        // Sends only a keep frame and only when connected with a non-empty ID; otherwise it does
        // nothing.
        if (this.TCPSocketClient != null && this.TCPSocketClient.IsConnect && !this.ID.equals(""))
            this.TCPSocketClient.Send(_0x00(this.ID, this.CustomID, CreateDataID()));
    }


    //region Http

    //Http,获取可用的推送服务器
    private Handler HttpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (IsDestroy || (msg.obj == null))
                return;
            String functionname = msg.obj.toString();
            // The first name is the initial lookup and the second is its single retry; both are
            // parsed the same way.
            if (functionname.equals("getpushserverinfo") || functionname.equals("getpushserverinfo2")) {
                Boolean result_isOK = false;
                try {
                    String ValueStr = msg.getData().getString("ReturnValue");
                    JSONObject valueobj = new JSONObject(ValueStr);
                    if (valueobj.getString("Status").equals("OK")) {
                        // Content must split into exactly two parts, for example "h:9000" gives
                        // ServerIP "h" and ServerPort 9000; a non-numeric port throws, is caught
                        // and leaves result_isOK false.
                        String[] ipinfo = valueobj.getString("Content").split(":");
                        if (ipinfo.length == 2) {
                            ServerIP = ipinfo[0];
                            ServerPort = Integer.valueOf(ipinfo[1]);
                            result_isOK = true;
                        }
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (result_isOK)
                        Log.i("PushService", functionname + " OK," + ServerIP + ":" + ServerPort);
                } catch (Exception ignored) {
                }
                // A failed first lookup starts the retry; after the retry the else branch connects
                // whether or not it succeeded, falling back to whatever ServerIP and ServerPort
                // already hold, which are the field defaults if neither lookup worked.
                try {
                    //只重试一次
                    if (!result_isOK && !functionname.equals("getpushserverinfo2"))
                        new HttpCls2(ThisContext, HttpHandler, "getpushserverinfo2", 0, "", "http://203.0.113.10:806/?a=getpushserverinfo", "Get", null, 10).Begin();
                    else {//使用
                        if (TCPSocketClient != null) {
                            TCPSocketClient.Destroy();
                            TCPSocketClient = null;
                        }
                        // Any earlier client is destroyed first so only one connection feeds
                        // ReceiveHandler and ConnectHandler.
                        TCPSocketClient = new Socket_TCPClient(ServerIP, ServerPort, 130, ConnectHandler, ReceiveHandler);
                        TCPSocketClient.Start();
                    }
                } catch (Exception ignored) {
                }
            }
        }
    };

    //endregion


    //region TCP

    private Socket_TCPClient TCPSocketClient = null;//Client
    /**
     * Fallback address, overwritten by a successful HTTP lookup or by a keep frame whose body
     * holds host:port.
     */
    private String ServerIP = "203.0.113.10";
    private int ServerPort = 777;

    //Tcp连接状态
    private Handler ConnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (IsDestroy)
                return;
            try {
                // what 0 is passed to the listener as an error; what 1 sends registration or keep
                // at once, so the server sees this client without waiting up to 60 s for the
                // heartbeat.
                switch (msg.what) {
                    case 0:
                        Log.i("PushService", "Disconnected");
                        if (listener != null)
                            listener.OnStatus(StatusResult_Err, "Disconnected");
                        break;
                    case 1:
                        Log.i("PushService", "Connected");
                        if (TCPSocketClient != null && TCPSocketClient.IsConnect) {
                            if (ID.equals(""))
                                TCPSocketClient.Send(_0x01(Common.StringFillZeroToEnd("", 17), CustomID, CreateDataID()));//没有id,注册
                            else
                                TCPSocketClient.Send(_0x00(ID, CustomID, CreateDataID()));
                        }
                        break;
                }
            } catch (Exception ignored) {
            }
        }
    };

    //收到的服务器发来的数据
    private Handler ReceiveHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (IsDestroy || msg.obj == null)
                return;
            //接收到的TCP报文
            try {
                // Bytes are appended one at a time; a non-byte[] obj throws, is caught, and the
                // existing buffer is still scanned below.
                for (byte aByte : (byte[]) msg.obj)
                    ReceiveByteList.add(aByte);
            } catch (Exception ex) {
            }
            //检查接收的消息是否完整,是否可以解析
            CheckReceiveData();
        }
    };

    /**
     * Touched only from ReceiveHandler through CheckReceiveData, and replaced with a fresh list if
     * parsing throws.
     */
    private List<Byte> ReceiveByteList = new ArrayList<>();//接收消息的字节列表


    //endregion


    //region 服务器推送消息

    private Stack<PushMessage> ReviceMessageList = new Stack<>();//服务器推送的消息的结构的列表

    //检查接收的消息是否完整,是否可以解析
    private void CheckReceiveData() {
        try {
            //报文结构:前40字节是控制字节
            while (ReceiveByteList.size() >= 40) {
                // Every rejection drops just one leading byte and rescans, so the parser
                // resynchronises on the next 0x7E 0x5E.
                if (ReceiveByteList.get(0) != 0x7E || ReceiveByteList.get(1) != 0x5E) {//不是格式开始.前2个字节是格式标识
                    ReceiveByteList.remove(0);
                    continue;
                }
                // The two length bytes are passed to Common.BytesToShort in swapped order,
                // matching how _0x00 and _0x01 write them.
                int BodyLength = Common.BytesToShort(new byte[]{ReceiveByteList.get(37), ReceiveByteList.get(36)});//获取Body的长度
                if (BodyLength > 2048) {//消息长度最大2048
                    ReceiveByteList.remove(0);
                    continue;
                }
                int AllLength = 40 + BodyLength;//所有的长度
                // A partial frame leaves the buffer untouched until the next chunk arrives.
                if (AllLength > ReceiveByteList.size())//不完整,要再接收
                    return;
                if (ReceiveByteList.get(39 + BodyLength) != 0x7F) {//消息的结束标识
                    ReceiveByteList.remove(0);
                    continue;
                }
                //不是不完整的数据了,None BCC校验
                byte[] body = Common.ListToBytes(ReceiveByteList, 38, BodyLength);//Body数据,用来产生bcc
                // Compares the stored byte with Common.FunXor over the body bytes only, not the
                // header.
                if (ReceiveByteList.get(38 + BodyLength) != Common.FunXor(body)) {
                    ReceiveByteList.remove(0);
                    continue;
                }
                //到这里,是完整的消息数据
                this.ID = Common.BytesToString(Common.ListToBytes(ReceiveByteList, 3, 17));//ID
                this.CustomID = Common.BytesToString(Common.ListToBytes(ReceiveByteList, 20, 15));//自定义ID
                //加入接收消息的列表
                ReviceMessageList.push(new PushMessage(
                        this.ID,
                        this.CustomID,
                        ReceiveByteList.get(2),
                        ReceiveByteList.get(35),
                        body,
                        Common.ListToBytes(ReceiveByteList, 0, AllLength)
                ));
                //移除已处理的数据
                ReceiveByteList.subList(0, AllLength).clear();
            }
        } catch (Exception e) {
            try {
                // Any exception discards everything buffered, including a partial next frame.
                ReceiveByteList = new ArrayList<>();
            } catch (Exception ignored) {

            }
        }
    }

    //检查服务器推送的消息
    private void CheckMessage(PushMessage pushMessage) {
        if (pushMessage == null)
            return;
        try {
            // Cmd is a byte, so 0x80 needs the (byte) cast to match.
            switch (pushMessage.Cmd) {
                case 0://Keep,Connect
                    // A keep frame with body "host:port" moves the connection to that server; an
                    // empty body is only a heartbeat reply.
                    if (pushMessage.Body.length > 0) {
                        String serverinfo = Common.BytesToString(pushMessage.Body);
                        Log.i("PushService", "Keep,Connect " + serverinfo);
                        String[] ipinfo = serverinfo.split(":");
                        if (ipinfo.length == 2) {
                            ServerIP = ipinfo[0];
                            ServerPort = Integer.valueOf(ipinfo[1]);
                            if (this.TCPSocketClient != null)
                                this.TCPSocketClient.ReInit(ServerIP, ServerPort);
                        }
                    } else
                        Log.i("PushService", "Keep");
                    break;
                case 0x01://Reg
                    // Only a 17-byte body replaces ID; otherwise ID keeps its current value, and
                    // an empty ID is reported as a registration failure.
                    if (pushMessage.Body.length == 17)
                        ID = Common.BytesToString(pushMessage.Body);
                    if (ID.equals("")) {
                        Log.i("PushService", "Reg fail");
                        if (this.listener != null)
                            this.listener.OnStatus(StatusResult_Err, "Reg fail");
                    } else {
                        Log.i("PushService", "Reg OK,ID=" + ID);
                        SetID();
                        if (this.listener != null)
                            this.listener.OnStatus(StatusResult_OK, ID);
                    }
                    break;
                // Body layout: [0] type, [1..6] year minus 2000, month, day, hour, minute, second,
                // [7..8] title length, the title, two length bytes, the content, two length bytes,
                // and ext.
                case (byte) 0x80://Message
                    byte type = pushMessage.Body[0];
                    Date time = pushMessage.Time;
                    // The body time is used only if the year byte equals this year minus 2000 and
                    // the other fields are in range; otherwise pushMessage.Time stays.
                    if (pushMessage.Body[1] == (Calendar.getInstance().get(Calendar.YEAR) - 2000)//判断年格式对不对
                            && pushMessage.Body[2] >= 1 && pushMessage.Body[2] <= 12//判断月格式对不对
                            && pushMessage.Body[3] >= 1 && pushMessage.Body[3] <= 31//判断日格式对不对
                            && pushMessage.Body[4] <= 23 && pushMessage.Body[5] <= 59 && pushMessage.Body[6] <= 59//判断时,分,秒格式对不对
                    ) {
                        Date time2 = Common.StrToDate(
                                "20"
                                        + Common.ReplaceDateTimeFormat(pushMessage.Body[1]) + "-"
                                        + Common.ReplaceDateTimeFormat(pushMessage.Body[2]) + "-"
                                        + Common.ReplaceDateTimeFormat(pushMessage.Body[3]) + " "
                                        + Common.ReplaceDateTimeFormat(pushMessage.Body[4]) + ":"
                                        + Common.ReplaceDateTimeFormat(pushMessage.Body[5]) + ":"
                                        + Common.ReplaceDateTimeFormat(pushMessage.Body[6]),
                                "yyyy-MM-dd HH:mm:ss"
                        );
                        if (time2 != null)
                            time = time2;
                    }
                    short TitleLength = Common.BytesToShort(new byte[]{pushMessage.Body[8], pushMessage.Body[7]});//Title字符串长度
                    String Title = Common.BytesToString(pushMessage.Body, 9, TitleLength);//Title字符串
                    // Example: TitleLength 4 puts the title at 9-12 and the content length at
                    // 13-14, with the content from 15; with ContentLength 6, ext length sits at
                    // 21-22 and ext starts at 23.
                    int posIndex = (9 + TitleLength);
                    short ContentLength = Common.BytesToShort(new byte[]{pushMessage.Body[1 + posIndex], pushMessage.Body[posIndex]});//Content字符串长度
                    String Content = Common.BytesToString(pushMessage.Body, (posIndex + 2), ContentLength);//Content字符串
                    posIndex = (posIndex + 2 + ContentLength);
                    short ExtLength = Common.BytesToShort(new byte[]{pushMessage.Body[1 + posIndex], pushMessage.Body[posIndex]});//Ext字符串长度
                    String Ext = Common.BytesToString(pushMessage.Body, (posIndex + 2), ExtLength);//Ext字符串
                    Log.i("PushService", "Message,Type=" + type + ",Title=" + Title + ",Content=" + Content + ",Ext=" + Ext + ",Time=" + Common.DateToStr(time, "yyyy-MM-dd HH:mm:ss"));
                    // Runs on the background processing thread, so UI work in the listener has to
                    // be posted to the main thread.
                    if (this.listener != null)
                        this.listener.OnMessage(type, Title, Content, Ext, time);
                    break;
            }
        } catch (Exception ignored) {

        }
    }

    //endregion


    //region 消息的结构

    private short DataID = 0;//当前DataID

    //创建DataID(加1,重0开始)
    private short CreateDataID() {
        // Pre-increments and wraps past 255, so successive calls return 1 through 255, then 0,
        // then 1 again; the value fits byte 35 of the header.
        if (++DataID > 255)
            DataID = 0;
        return DataID;
    }

    //创建消息的开头结构
    private byte[] Head(byte Cmd, String id, String customID, short dataid) {
        //0x7E+0X5E+Cmd+ID(17长度)+customID(15长度)+DataID
        try {
            // The new array is zero-filled, so ID and CustomID shorter than their 17 and 15 bytes
            // are zero-padded, and longer ones are truncated; on any exception an empty array is
            // returned.
            byte[] rtn = new byte[36];
            rtn[0] = 0x7E;
            rtn[1] = 0x5E;
            rtn[2] = Cmd;
            //ID
            byte[] idbytes = Common.StringToBytes(id);
            System.arraycopy(idbytes, 0, rtn, 3, idbytes.length < 17 ? idbytes.length : 17);
            //customID
            byte[] customidbytes = Common.StringToBytes(customID);
            System.arraycopy(customidbytes, 0, rtn, 20, customidbytes.length < 15 ? customidbytes.length : 15);
            //DataID
            rtn[35] = (byte) dataid;
            return rtn;
        } catch (Exception ignored) {
        }
        return new byte[0];
    }

    //创建消息的结尾结构
    private byte Bottom() {
        //FrameEnd
        return 0x7F;
    }

    //endregion


    //region 消息内容


    //Keep,Connect,心跳
    private byte[] _0x00(String id, String customID, short dataid) {
        try {
            // The body is always empty, so the frame is 36 header bytes, two length bytes for 0,
            // one BCC byte and 0x7F, 40 bytes in all; the length bytes go in [1] then [0],
            // mirroring the read in CheckReceiveData.
            List<Byte> rtnlist = new ArrayList<>();
            //Head
            byte[] head = Head((byte) 0x00, id, customID, dataid);
            for (byte b : head) {
                rtnlist.add(b);
            }
            //Body
            List<Byte> body = new ArrayList<>();
            byte[] bodylength = Common.ShortToBytes((short) body.size());
            //bodylength
            rtnlist.add(bodylength[1]);
            rtnlist.add(bodylength[0]);
            //body
            rtnlist.addAll(body);
            //bcc
            rtnlist.add(Common.FunXor(body));
            //Bottom
            rtnlist.add(Bottom());
            //返回
            return Common.ListToBytes(rtnlist);
        } catch (Exception ex) {
        }
        return new byte[0];
    }

    //Reg,注册
    private byte[] _0x01(String id, String customID, short dataid) {
        try {
            // Built the same way as _0x00 except that the header's Cmd is 0x01, which the server
            // answers with a registration frame.
            List<Byte> rtnlist = new ArrayList<>();
            //Head
            byte[] head = Head((byte) 0x01, id, customID, dataid);
            for (byte b : head) {
                rtnlist.add(b);
            }
            //Body
            List<Byte> body = new ArrayList<>();
            byte[] bodylength = Common.ShortToBytes((short) body.size());
            //bodylength
            rtnlist.add(bodylength[1]);
            rtnlist.add(bodylength[0]);
            //body
            rtnlist.addAll(body);
            //bcc
            rtnlist.add(Common.FunXor(body));
            //Bottom
            rtnlist.add(Bottom());
            //返回
            return Common.ListToBytes(rtnlist);
        } catch (Exception ex) {
        }
        return new byte[0];
    }


    //endregion
}
