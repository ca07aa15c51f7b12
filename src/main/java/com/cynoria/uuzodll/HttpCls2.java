/*
 * Runs one HTTP request on a background thread, either a form POST or a GET, and reports the
 * response body and received cookies to a Handler as a single Message. Begin optionally shows a
 * progress dialog, then starts a watchdog thread and the request thread. Whichever finishes first
 * sets IsDestroy and calls SendMessage. LockObj and IsSendMessage let at most one message through,
 * and every failure is reported as the text "NetError".
 */
package com.cynoria.uuzodll;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpCls2 extends Thread
{
	Handler handle = null;
	String HandlerObj = "";
	ProgressDialog progressDialog = null ; 
	String LoadingStr = "" ; 
	Context _ThisActivity;
	String UrlStr = "";
	String HttpType = "";
	Object[] Parms = null;
	long BeforeSleepTime = 0 ; 
	/**
	 * Seconds; sets both the watchdog limit and, multiplied by 1000, the GET connect timeout in
	 * milliseconds.
	 */
	int TimeOutTime = 10; //超时秒
	
	/**
	 * Shared by both threads: the watchdog loops until it is true, and the request thread posts
	 * its result only while it is still false.
	 */
	Boolean IsDestroy = false ; 
	Object LockObj = new Object();
	/**
	 * Read and set only under LockObj, so a late second SendMessage call posts nothing.
	 */
	Boolean IsSendMessage = false ; 
	String CookiesStr = "" ;
	/**
	 * Built from Set-Cookie headers as "name=value; " pairs and sent back with the result; stays
	 * "" when no such header arrives.
	 */
	String Cookies = ""; 
	
	
	public HttpCls2(Context ThisActivity, Handler handle, String HandlerObj, long BeforeSleepTime, String LoadingStr, String UrlStr, String HttpType, Object[] Parms, int TimeOutTime)
	{
		
		this._ThisActivity = ThisActivity;
		this.handle = handle;
		this.HandlerObj = HandlerObj;
		this.BeforeSleepTime = BeforeSleepTime;
		this.LoadingStr = LoadingStr ; 
		this.UrlStr = UrlStr;
		this.HttpType = HttpType;
		this.Parms = Parms;
		this.TimeOutTime = TimeOutTime ; 
		
	}

	public HttpCls2(Context ThisActivity, Handler handle, String HandlerObj, long BeforeSleepTime, String LoadingStr, String UrlStr, String HttpType, Object[] Parms, int TimeOutTime,String CookiesStr)
	{
		
		this._ThisActivity = ThisActivity;
		this.handle = handle;
		this.HandlerObj = HandlerObj;
		this.BeforeSleepTime = BeforeSleepTime;
		this.LoadingStr = LoadingStr ; 
		this.UrlStr = UrlStr;
		this.HttpType = HttpType;
		this.Parms = Parms;
		this.TimeOutTime = TimeOutTime ; 
		this.CookiesStr = CookiesStr ; 
		
	}
	
	/**
	 * Call this rather than start(): the dialog needs _ThisActivity as a UI context, and the
	 * watchdog must run alongside the request.
	 */
	public void Begin()
	{
		if(!"".equals(LoadingStr))
		{
			progressDialog = ProgressDialog.show(_ThisActivity, Common.SoftName, LoadingStr, true);
		}
		
		Thread_TimeToDoing.start() ; 
		this.start();
	}
	
	// 超时监控线程
    Thread Thread_TimeToDoing = new Thread()
    {
        @Override
        public void run()
        {
        	int xx = 0 ; 
            while (IsDestroy == false ) 
            {
                try { 
                		
                	xx ++ ; 
                	// BeforeSleepTime is in milliseconds and is divided down to seconds. For
                	// example, TimeOutTime 10 and BeforeSleepTime 2500 give 10 + 2 = 12, so the
                	// check passes on the twelfth tick, about 11 s after start.
                	if(xx >= TimeOutTime /*秒*/ + BeforeSleepTime /1000)
                	{
                		IsDestroy = true ; 
                		SendMessage("NetError", "");
                		
                	}
                	Thread.sleep(1000L);
                	
                } catch (Exception e)
                {
                }
            }
        }
    };
	
	
	
	//Handler
	void SendMessage(String MessageStr,String Cookies)
	{
		
		// Dismissal runs on every call, even one whose message is then suppressed; errors such as
		// an already dismissed dialog are ignored.
		if(progressDialog != null)
		{
			try {
				progressDialog.dismiss() ; //关闭进度条 
			} catch (Exception e) {
			}
		}
		
		
			
			synchronized (LockObj) 
			{
				
				if(handle != null && IsSendMessage == false  )
				{
					IsSendMessage = true ; 
					Message msg = handle.obtainMessage();  
	    		 	// HandlerObj lets the receiver tell requests apart; the data travels under the
	    		 	// Bundle keys "ReturnValue" and "Cookies".
	    		 	msg.obj = HandlerObj; 
	                Bundle b = new Bundle(); 
	                
	                b.putString("ReturnValue", MessageStr); //请求数据
	                b.putString("Cookies", Cookies);
	                msg.setData(b); 
	                handle.sendMessage(msg);
				}
				
	        }
		
		
	}
	
	@Override
	public void run()
	{
		super.run();
		
		// This delay also counts toward the watchdog limit, so it does not eat into the request's
		// timeout.
		if(BeforeSleepTime > 0 )
		{
			try {
				Thread.sleep(BeforeSleepTime);
			} catch (Exception e) 
			{
			}
		}
		
		try {
			
			
			
			
			String MessageStr = "" ;
			
			// Any HttpType other than "Post", in any letter case, is sent as a GET.
			if(HttpType.equalsIgnoreCase("Post"))
			{
				
				
				//Post传参（提交方式为POST时使用）
				try {
					
					
					//Post方式：  
					//创建HttpPost对象    
					HttpPost httppost = new HttpPost( UrlStr );    
					//如果传递参数个数比较多的话可以对传递的参数进行封装    
					List <NameValuePair> params = new ArrayList<NameValuePair>();    
					if(Parms != null)
					{
						// Parms alternates name and value, and a trailing odd element is dropped.
						// For example, {"a", 1, "b"} yields only a=1, because at xx = 2 the check
						// 3 >= 3 breaks the loop.
						for(int xx = 0 ; xx <  Parms.length ; xx ++ )
						{
							if(xx + 1 >= Parms.length )
							{
								break;
							}
							params.add(new BasicNameValuePair(Parms[xx].toString(), Parms[xx + 1].toString() ) );
							xx ++ ; 
						}
					}
					
					
					
					//创建UrlEncodedFormEntity对象
					UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(params, "UTF-8");
					
					//添加请求参数到请求对象    
					httppost.setEntity(urlEntity);    
					
					
					//加入COOKIE
					if(! CookiesStr.equals(""))
					{
						httppost.addHeader("Cookie", CookiesStr );
					}
					
					
					//发送HTTP POST请求    
					HttpResponse httpResponse = new DefaultHttpClient().execute(httppost);

					

					// Only a 200 response returns its body; any other status consumes the entity
					// and reports NetError.
					if(httpResponse.getStatusLine().getStatusCode() == 200)
					{
						
						Header[] headers = null;
						try {
							headers = httpResponse.getHeaders("Set-Cookie");
						} catch (Exception e) {
						}
						
						if(headers != null && headers.length > 0 )
						{
							Cookies = "";
							
							for(int xx = 0 ; xx < headers.length ; xx ++ )
							{
								String ValStr = headers[xx].getValue();
								
								// Only the text before the first ';' is kept. For example,
								// "sid=abc; Path=/" adds "sid=abc; ".
								String temp = ValStr.split("\\;")[0];
								temp = temp.trim ();
								String NameStr = temp ; //COOKIE名称
								if(NameStr.equals(""))
								{
									continue;
								}
								
								Cookies += NameStr + "; ";
							}
					    }
						
						// The body is decoded from the entity; with no charset declared,
						// EntityUtils falls back to its default.
						MessageStr = EntityUtils.toString(httpResponse.getEntity());
						
					}else
					{
						EntityUtils.consume(httpResponse.getEntity());
						MessageStr = "NetError" ;
					}
					
					
					


				} catch (Exception e) 
				{
					MessageStr = "NetError" ;
				}
				
				
			}else
			{
				//开放方式是Get
				HttpURLConnection conn = null ; 
				try {
					URL url = new URL( UrlStr);  
					conn = (HttpURLConnection) url.openConnection();
					// This is a connect timeout only; a stalled read is caught by the watchdog
					// instead.
					conn.setConnectTimeout( (TimeOutTime * 1000)  );//连接超时 单位毫秒
					conn.setDefaultUseCaches(false);
					conn.setUseCaches(false);
					conn.setRequestMethod("GET");  
					conn.setRequestProperty("Connection", "Keep-Alive");
					
					
					if(! CookiesStr.equals(""))
					{
						conn.setRequestProperty("Cookie", CookiesStr ); 
					}
					
					
					//读取请求内容 

					if(conn.getResponseCode() == 200)
					{
						
						
						Map<String, List<String>> headers = conn.getHeaderFields(); //获取响应头
						if(headers.containsKey("Set-Cookie") )
						{
							Cookies = "";
							
							List<String> cookies = headers.get("Set-Cookie"); 
							for(int xx = 0 ; xx < cookies.size() ; xx ++)
							{
								String ValStr = cookies.get(xx);
								
								String temp = ValStr.split("\\;")[0];
								temp = temp.trim ();
								String NameStr = temp ; //COOKIE名称
								if(NameStr.equals(""))
								{
									continue;
								}
								
								Cookies += NameStr + "; ";
							}
						}
						
						
						//接收响应的内容  
						InputStreamReader insr = new InputStreamReader(conn.getInputStream());
						BufferedReader br = new BufferedReader(insr);  
						String data = null;  
						while ((data = br.readLine()) != null)   
						{  
							// A "\n" is appended after every line, including the last, whatever
							// terminator the server sent.
							MessageStr = MessageStr + data + "\n";  
						}
						br.close();
						insr.close();
					}else
					{
						MessageStr = "NetError" ;
					}
					
					
					
				} catch (Exception e) 
				{
					MessageStr = "NetError" ;
				}finally
				{
					try {
						// conn is still null when the URL or the connection fails; the resulting
						// exception is swallowed.
						conn.disconnect() ;
					} catch (Exception e) 
					{
					}
					
				}
				
	            
			}

			// If the watchdog has already reported NetError, this result is discarded.
			if(IsDestroy == false )
			{
				IsDestroy = true ; 
				SendMessage(MessageStr,Cookies);
			}
			
			
		} catch (Exception e) 
		{
			// Any other exception, such as a null HttpType or CookiesStr, is reported as NetError
			// along with whatever cookies were collected.
			if(IsDestroy == false )
			{
				IsDestroy = true ; 
				SendMessage("NetError",Cookies);
			}
		}
		
		
	}
	
}
