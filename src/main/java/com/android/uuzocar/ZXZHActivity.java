/*
 * Lets a logged-in user request deletion of their account. onCreate binds the views, shows the
 * masked login name and fires a "cu" request for a picture captcha. HttpHandler receives each HTTP
 * result, picks the branch by the action string in msg.obj and parses the JSON reply. FunHandler
 * does the UI-thread work: what 0 redraws the resend button, what 1 checks and submits the SMS
 * code, and what 2 shows the captcha bitmap. A background thread counts miaoCount down once a
 * second; it shares IsGo, miaoCount, IsDestroy, the AC tokens and the view tags with both
 * handlers.
 */
package com.android.uuzocar;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynoria.uuzodll.Common;
import com.cynoria.uuzodll.DESEncryptor;
import com.cynoria.uuzodll.GetHttpImage;
import com.cynoria.uuzodll.HttpCls2;
import com.cynoria.uuzodll.MessageBox;
import com.cynoria.uuzodll.UuzoImageView;

import org.json.JSONObject;

public class ZXZHActivity extends Activity 
{	
	/**
	 * Set true in onDestroy; it ends the timer loop, and both handlers then drop any message that
	 * arrives after the screen is gone.
	 */
	volatile Boolean IsDestroy = false;            		//全局变量判断页面是否已销毁	
	Activity ThisActivity;                   	//全局变量当前的Activity
	Context ThisContext;                         //全局activity上下文Context	

	
	/****************控件定义***************/
	/**刷新Layout**/
	LinearLayout    widget_0;
	/**手机号**/
	TextView        widget_1;
	/**手机验证码1**/
	EditText        widget_2;
	/**获取手机验证码按钮**/
	LinearLayout    widget_3;
	/**提交按钮**/
	TextView        widget_4;
	/**图片验证码**/
	UuzoImageView   widget_5;
	/**图片验证码2**/
	EditText        widget_6;
	/**注销协议**/
	LinearLayout    widget_7;
	
	
	TextView  app_title_center;
    UuzoImageView  app_title_left;  
    UuzoImageView  app_title_right; 
    TextView  app_title_right2;
    /****************控件定义***************/
	
	
	volatile Boolean IsGo = false;
	/**
	 * Seconds left before another SMS code may be requested. A successful "gvc" sets it to 60;
	 * every failure path sets it to 0.
	 */
	volatile int miaoCount = 0;
	/**
	 * Captcha tokens from a "cu" or "cu2" reply. An empty value means none are loaded, so the
	 * send-code button fetches them first through "cu2". Only AC is sent with "gvc"; AC2 is only
	 * tested for emptiness.
	 */
	String AC = "";String AC2 = "";
	/**
	 * Last measured bottom edge of the visible window frame. It starts at 0, so the first layout
	 * pass always applies a height.
	 */
	int SoftKeyVisibleHeight = 0;
	
	
	/** 定时线程******************/
	Thread Thread_TimeToDoing = new Thread()
	{
		@Override
		public void run()
		{
			// Each second while IsGo is set, the count drops by one and message 0 is posted so the
			// button is redrawn on the UI thread. From 60, the first tick shows 59, and the 60th
			// tick reaches 0, clears IsGo and restores the button.
			while(!IsDestroy)
			{
				try
				{
					if(IsGo)
					{
						miaoCount--;
						FunHandler.sendEmptyMessage(0);
						if(miaoCount <= 0) IsGo = false;						
					}
				}
				catch(Exception ex){}
				
				
				// The sleep sits outside the IsGo check, so an idle loop still polls once a second
				// until IsDestroy is set.
				try { Thread.sleep(1000); }	catch(Exception ex){}
			}
		}		
	};
	
	
	/**函数***事件调度handler****************************************************/
    final Handler FunHandler = new Handler(){       	
    	@Override
    	public void handleMessage(Message msg)
    	{    		 		
    		if(IsDestroy) return;
    		
    		switch(msg.what)
    		{
    		// The countdown drives widget_3's tag: 0 means tappable with a blue background, 2
    		// means counting down with a gray background. The click handler accepts taps only at
    		// 0.
    		case 0: //定时器扫描
    			try
    			{    			
    				if(miaoCount <= 0)
    				{
    					((TextView)widget_3.getChildAt(0)).setText("获取验证码");
    					widget_3.setTag(0);
    					widget_3.setBackgroundResource(R.drawable.btnbg_blue);
    				}
    				else 
    				{
    					((TextView)widget_3.getChildAt(0)).setText("重新发送(" + miaoCount + ")");
    					widget_3.setTag(2);
    					widget_3.setBackgroundResource(R.drawable.btnbg_gray);
    				}	
    			}
    			catch(Exception ex){}
    			break;
    			 
    		case 1: //验证按钮
    			try
    			{    		
    				String  code =  widget_2.getText().toString().trim();
    				
    				if(code.equals(""))
    				{
    					MessageBox messageBox = new MessageBox();
    					messageBox.Show(ThisContext, "请输入短信验证码", "如没接收到短信，请重新获取哦", "", getString(R.string.OK));
    					return;
    				}
    				
    				// The SMS code must be exactly four digits, e.g. "0123"; "123" or "12a4" is
    				// rejected before any request is sent.
    				if(code.length() != 4 || !Common.isInteger(code))
    				{
    					MessageBox messageBox = new MessageBox();
    					messageBox.Show(ThisContext, "请输入正确的短信验证码", "正确的短信验证码是4位数哦", "", getString(R.string.OK));
    					return;
    				}
    				
    				
    				// The tag holds the agreement checkbox state. It starts as false in onCreate
    				// and is flipped by the checkbox image's click handler.
    				Boolean v = (Boolean) widget_7.getTag();
    				if(v == false)
    				{
    					MessageBox messageBox = new MessageBox();
    					messageBox.Show(ThisContext, "提示", "请勾选同意注销帐号及服务", "", getString(R.string.OK));
    					return;
    				}
    				
    				
    				
    				//提交
    				Common.HideSoftInput(ThisActivity);
    				MessageBox message = new MessageBox();
					message = message.Show(ThisContext, "提示", "确定要注销帐号及服务吗？\n注销帐号及服务后，代表你已同意停止使用本软件及服务，并从云帆服务器上永久地删除你的数据，不可恢复。", getString(R.string.Cancel), getString(R.string.OK));
					// The listener is set on the object that Show returns. Only the positive
					// button sends "cvc1", with the member ID and the code each DES-encrypted and
					// then URL-encoded.
					message.BtnClick = new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which)
						{
							if(which == DialogInterface.BUTTON_POSITIVE)
							{
								new HttpCls2(ThisContext, HttpHandler, "cvc1", 0, "正在验证中...", Config.ServiceUrl + "?a=cvc1&MemberID=" + Common.UrlEncoded(DESEncryptor.DesEncrypt(String.valueOf(UserInfo.ID))) + "&Code=" + Common.UrlEncoded(DESEncryptor.DesEncrypt(widget_2.getText().toString().trim())), "Get", null, 10).Begin();
							}							
						}
					};
					
    			}
    			catch(Exception ex){}
    			break;
    			
    		case 2: //图片验证码加载完成
				try
				{				
					// GetHttpImage posts the bitmap here with what 2. If it is null, the
					// tap-to-refresh placeholder is shown and another "cu" request is issued.
					Bitmap img = (Bitmap)msg.obj;
					if(img == null)
					{
						img = BitmapFactory.decodeResource(getResources(), R.drawable.clickref);
						new HttpCls2(ThisContext, HttpHandler, "cu", 500, "", Config.ServiceUrl + "?a=cu&Type=" + Common.UrlEncoded("Android_" + Config.APPType), "Get", null, 10).Begin();
					}
					widget_5.setImageBitmap(img);
				}
				catch(Exception ex){}
    		}    
    	}     	    	
    };  
    /**函数***事件调度handler****************************************************/
     
    
    
    
    /*****Http回调函数********************************************************/
	final Handler HttpHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{		  
		   	if(IsDestroy) return;
			
		  	// The action string of the finished request comes in msg.obj; the response body is the
		  	// "ReturnValue" string in the message data, JSON with "Status" and "Content".
		  	if(msg.obj == null) return;
            String action = msg.obj.toString();
            
            if(action.equals("gvc"))//发送验证码 http
	    	{
	    		try
	    		{
	    			String ReturnValue = msg.getData().getString("ReturnValue");
		    		JSONObject item = new JSONObject(ReturnValue);
		    		if(item.getString("Status").equals("OK"))    						
		    		{     
		    			// Starts the 60-second lockout. The tag stays 1 ("requesting") until the
		    			// timer's first tick switches the button to its countdown state.
		    			miaoCount = 60;
		    			IsGo = true;
		    		}	             
		    		else if(item.getString("Status").equals("Err"))                
		    		{
		    			// Zeroing the count and posting 0 puts the button back to tag 0, so the
		    			// user can retry at once.
		    			miaoCount = 0;
	        			FunHandler.sendEmptyMessage(0);
	        			MessageBox messageBox = new MessageBox();
	        			messageBox.Show(ThisContext, "获取失败", item.getString("Content"), "", getString(R.string.OK));	
		    		} 
		    	}
    			catch(Exception e)
    			{
    				miaoCount = 0;
        			FunHandler.sendEmptyMessage(0);
    				MessageBox messageBox = new MessageBox();
    				messageBox.Show(ThisContext, "获取失败", "网络忙，请重新获取短信验证码", "", getString(R.string.OK));
    			}
	    	}
            
            else if(action.equals("cvc1"))//检测验证短信 http
	    	{
	    		try
	    		{
	    			String ReturnValue = msg.getData().getString("ReturnValue");
		    		JSONObject item = new JSONObject(ReturnValue);
		    		// On success the server text is shown. The stored user info is cleared and the
		    		// screen closed only when that dialog's OK button is tapped.
		    		if(item.getString("Status").equals("OK"))    						
		    		{     
		    			MessageBox messageBox = new MessageBox();
	        			messageBox = messageBox.Show(ThisContext, "提示", item.getString("Content"), "", getString(R.string.OK));	
	        			
	        			messageBox.BtnClick = new DialogInterface.OnClickListener() 
	        			{
	        				public void onClick(DialogInterface dialog, int which)
	    					{
	        					if(which == DialogInterface.BUTTON_POSITIVE)
	    						{
	    			    			//注销退出
	    			    			UserInfo.Clear();
	    			    			UserInfo.Save(ThisContext, 0);
	    			    			finish();	 
	    						}
	    					}	        				
	    				};	
		    		}	             
		    		else if(item.getString("Status").equals("Err"))                
		    		{
		    			// A rejected code also resets the resend button, so a fresh SMS code can
		    			// be requested.
		    			miaoCount = 0;
	        			FunHandler.sendEmptyMessage(0);
	        			MessageBox messageBox = new MessageBox();
	        			messageBox.Show(ThisContext, "提示", item.getString("Content"), "", getString(R.string.OK));	
		    		} 
		    	}
    			catch(Exception e)
    			{
    				miaoCount = 0;
        			FunHandler.sendEmptyMessage(0);
    				MessageBox messageBox = new MessageBox();
    				messageBox.Show(ThisContext, "提示", "网络忙，请重新获取验证码", "", getString(R.string.OK));
    			}
	    	}
            
            else if(action.equals("cu"))//图片验证码Http
            {             	
            	try 
            	{
            		 //网络获取,//获取返回结果
                 	String ReturnValue = msg.getData().getString("ReturnValue");
                 	JSONObject item = new JSONObject(ReturnValue);
                           	
                 	if(item.getString("Status").equals("OK"))                    
                 	{                    
                 		JSONObject content = item.getJSONObject("Content");
                 		// The new tokens replace the old ones; the image is then loaded in the
                 		// background and arrives in FunHandler as what 2.
                 		AC = content.getString("AC");
                 		AC2 = content.getString("AC2");
                 		
                 		new GetHttpImage(ThisContext, FunHandler, 2, 0, 0, 0, content.getString("ImageUrl")).start(); 
                 	}	             
 				} 
            	catch (Exception e) 
 				{}
            }
            
            else if(action.equals("cu2"))//发送短信前获取动态验证码
	    	{
	    		try
	    		{     
	    			String ReturnValue = msg.getData().getString("ReturnValue");
		    		JSONObject item = new JSONObject(ReturnValue);
		    		if(item.getString("Status").equals("OK"))    						
		    		{     
		    			JSONObject content = item.getJSONObject("Content");
		    			
		    			// The "cu2" branch is the send-code path when no tokens were loaded: it
		    			// stores the fresh tokens and sends "gvc" at once with AC and the picture
		    			// code typed in widget_6.
		    			AC = content.getString("AC");
                 		AC2 = content.getString("AC2");
                 		
                 		new HttpCls2(ThisContext, HttpHandler, "gvc", 0, "", Config.ServiceUrl + "?a=gvc&Mobile=" + Common.UrlEncoded(UserInfo.LoginName) + "&AC=" + Common.UrlEncoded(AC) + "&Code=" + Common.UrlEncoded(widget_6.getText().toString().trim()) + "&APPType=" + Common.UrlEncoded(Config.APPType), "Get", null, 10).Begin();
		    		}	             
		    		else
		    		{
		    			// Any status other than OK, not just "Err", resets the button here.
		    			miaoCount = 0;
	        			FunHandler.sendEmptyMessage(0);
	        			MessageBox messageBox = new MessageBox();
	        			messageBox.Show(ThisContext, "获取失败", "网络忙，请重新获取短信验证码", "", getString(R.string.OK));	
		    		} 
		    	}
    			catch(Exception e)
    			{
    				miaoCount = 0;
        			FunHandler.sendEmptyMessage(0);
    				MessageBox messageBox = new MessageBox();
    				messageBox.Show(ThisContext, "获取失败", "网络忙，请重新获取短信验证码", "", getString(R.string.OK));
    			}
	    	}

		}
	};
	/*****Http回调函数********************************************************/
	
	
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zxzh);
		
		Config.SetStatusBar(this);
		IsDestroy = false;
		// Common.context is set to this screen on each create.
		Common.context = this;
		ThisContext = this;
		ThisActivity = this;
		
		/**关联控件**/
		if(UserInfo.ID == 0)
        {
        	finish(); return;
        }
		
		app_title_center = (TextView) this.findViewById(R.id.app_title_center);
        app_title_left = (UuzoImageView) this.findViewById(R.id.app_title_left);
        app_title_right = (UuzoImageView) this.findViewById(R.id.app_title_right);
        app_title_right2 = (TextView) this.findViewById(R.id.app_title_right2);
        
        app_title_right.setVisibility(View.GONE);
        app_title_right2.setVisibility(View.GONE);
        
        
        app_title_center.setText("申请注销帐号及服务");
        app_title_left.setImageResource(R.drawable.back);
        app_title_left.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				finish();
			}        	
        });
        
        
		widget_0 = (LinearLayout) this.findViewById(R.id.widget_0);
		widget_1 = (TextView) this.findViewById(R.id.widget_1);
		widget_2 = (EditText) this.findViewById(R.id.widget_2);
		widget_3 = (LinearLayout) this.findViewById(R.id.widget_3);
		widget_4 = (TextView) this.findViewById(R.id.widget_4);
		widget_5 = (UuzoImageView) this.findViewById(R.id.widget_5);
		widget_6 = (EditText) this.findViewById(R.id.widget_6);
		widget_7 = (LinearLayout) this.findViewById(R.id.widget_7);
		/**关联控件**/
		
		
		/**初始化控件属性及事件**/
		widget_1.setText(UserInfo.LoginName.length() != 11 ? UserInfo.LoginName : UserInfo.LoginName.substring(0, 3) + "****" + UserInfo.LoginName.substring(7));
		// The line above masks an 11-character login name: "13812345678" becomes "138****5678".
		// Any other length is shown as is.
		widget_2.setText("");
 	    ((TextView)widget_3.getChildAt(0)).setText("获取验证码");
 	    // Tag 0 is the ready state that the send-code click handler requires.
 	    widget_3.setTag(0);
 	    
 	    // Tokens start empty, so a send-code tap that comes before the first "cu" reply goes
 	    // through "cu2".
 	    AC = ""; AC2 = "";
		widget_5.setImageResource(R.drawable.clickref);
 	    
 	    widget_6.setText("");
 	    ((ImageView)widget_7.getChildAt(0)).setImageResource(R.drawable.check_big_false);
		// The checkbox starts unchecked, so submission is refused until the user ticks it.
		widget_7.setTag(false);
				
 	    widget_3.setBackgroundResource(R.drawable.btnbg_blue);
		widget_3.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) 
        	{  
        		// Tag 1 marks a request in flight and 2 a running countdown; taps in either state
        		// are ignored.
        		if((Integer)widget_3.getTag() != 0) return;	  
        		((TextView)widget_3.getChildAt(0)).setText("正在获取..");
        		widget_3.setTag(1);
				widget_3.setBackgroundResource(R.drawable.btnbg_gray);
 	    			
				if(AC.equals("") || AC2.equals(""))
				{
					new HttpCls2(ThisContext, HttpHandler, "cu2", 0, "", Config.ServiceUrl + "?a=cu&Type=" + Common.UrlEncoded("Android_" + Config.APPType), "Get", null, 10).Begin();
				}
				else
				{
					new HttpCls2(ThisContext, HttpHandler, "gvc", 0, "", Config.ServiceUrl + "?a=gvc&Mobile=" + Common.UrlEncoded(UserInfo.LoginName) + "&AC=" + Common.UrlEncoded(AC) + "&Code=" + Common.UrlEncoded(widget_6.getText().toString().trim()) + "&APPType=" + Common.UrlEncoded(Config.APPType), "Get", null, 10).Begin();
				}
        	}  
        });
		
		
		widget_4.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) 
        	{
        		FunHandler.sendEmptyMessage(1);
        	}
        });
		
		
		widget_5.setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) 
        	{                    				
				// Clearing the tokens first means that if the new fetch fails, the send-code path
				// fetches fresh ones through "cu2" instead of reusing stale ones.
				AC = "";AC2 = "";
                widget_5.setImageResource(R.drawable.clickref);
				new HttpCls2(ThisContext, HttpHandler, "cu", 500, "正在获取中...", Config.ServiceUrl + "?a=cu&Type=" + Common.UrlEncoded("Android_" + Config.APPType), "Get", null, 10).Begin();
			}
        });
        		        
		widget_7.getChildAt(0).setOnClickListener(new View.OnClickListener()
        {
        	public void onClick(View v) 
        	{   
        		// The tag is the only record of the checkbox state; the image is swapped so the
        		// view matches it.
        		if((Boolean)widget_7.getTag() == true)
        		{
        			((ImageView)widget_7.getChildAt(0)).setImageResource(R.drawable.check_big_false);
        			widget_7.setTag(false);
        		}
        		else
        		{
        			((ImageView)widget_7.getChildAt(0)).setImageResource(R.drawable.check_big_true);
        			widget_7.setTag(true);
        		} 			
        	} 
        });	
		
		
		
		//加载验证一次
        new HttpCls2(ThisContext, HttpHandler, "cu", 1000, "", Config.ServiceUrl + "?a=cu&Type=" + Common.UrlEncoded("Android_" + Config.APPType), "Get", null, 10).Begin();        
		
		//键盘顶起监听
		widget_0.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() 
		{
		// Runs on every global layout pass; getKeyboardHeight itself skips passes in which the
		// visible frame has not changed.
		getKeyboardHeight();
		}});
        
        
						
		//开始定时任务
		Thread_TimeToDoing.start();		
	}

	
	
	/**
	 * The value r.height() + r.top is the bottom of the visible frame; with top 60 and height 1000
	 * it is 1060. When the soft keyboard opens, the frame shrinks and widget_0 is given that
	 * height so its content stays above the keyboard. The early return matters because
	 * setLayoutParams triggers another layout pass, which calls this again. The cast requires
	 * widget_0's parent to be a FrameLayout.
	 */
	private void getKeyboardHeight() 
	{
	  Rect r = new Rect();
	  widget_0.getWindowVisibleDisplayFrame(r);  
	  int visibleHeight = r.height() + r.top;
	  if (SoftKeyVisibleHeight == visibleHeight) { return; }           
	  SoftKeyVisibleHeight = visibleHeight;
	  //　　　　　获取父视图的布局实例
	  FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) widget_0.getLayoutParams();
	  //　　　　　修改布局整个布局高度为变化后半高与没有变化的高度
	  params.height = (SoftKeyVisibleHeight > 0) ? SoftKeyVisibleHeight : FrameLayout.LayoutParams.MATCH_PARENT;
	  widget_0.setLayoutParams(params);
	  
	}   
	
	
	@Override
	protected void onDestroy()
	{
		// The flag is set before super.onDestroy so the timer thread leaves its loop within about
		// a second and any queued handler messages are ignored.
		IsDestroy = true;		
		
		super.onDestroy();
	}
	
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key closes the screen directly and reports the event as consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {  
        	finish(); return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
