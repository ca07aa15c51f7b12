/*
 * Shows a bitmap loaded from one or more "|"-separated sources, each an http/ftp address or a
 * local file path, where a local .mp4 yields a video frame. setImageUrl either loads on the
 * calling thread or starts a GetImageThread, which sleeps for the delay, calls GetImageGo and
 * posts the result to FunHandler tagged with a request number. LoadSeq is shared by both paths, so
 * only the most recent request's bitmap is applied. GetImageGo reads and writes a file cache under
 * Common.UuzoImageView_UrlCachePath, where an empty file marks a source that earlier yielded
 * nothing.
 */
package com.cynoria.uuzodll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UuzoImageView extends ImageView {
    
    public UuzoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ThisContext = context;
    }
 
    public UuzoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ThisContext = context;
    }
 
    public UuzoImageView(Context context) {
        super(context);
        ThisContext = context;
    }
    
    Context ThisContext;
    
    /**
     * Hands this view to Common.releaseImageViewResouce.
     */
    public void destroy()
    {
       Common.releaseImageViewResouce(this);
    }
    
    /**
     * An empty string is ignored, so the current image stays; a null string throws. Otherwise the
     * image loads on a new thread with no delay.
     */
    public void setImageUrl(String strurl)
    {
        if(!strurl.equals(""))
            new GetImageThread(strurl,this.FunHandler,0,null).start();
    }
    
    public void setImageUrl(String strurl,int delay)
    {
        if(!strurl.equals("") )
        {
            // A delay of 0 or more loads on a background thread after sleeping that many
            // milliseconds; any negative delay loads synchronously on the calling thread through
            // GetImage.
            if(delay>-1)
                new GetImageThread(strurl,this.FunHandler,delay,null).start();
            else
                GetImage(strurl,null);
        }
    }
    
    /**
     * Same as the two-argument form, but errorImage is shown when no source yields a bitmap.
     */
    public void setImageUrl(String strurl,int delay,Bitmap errorImage)
    {
        if(!strurl.equals(""))
        {
            if(delay>-1)
                new GetImageThread(strurl,this.FunHandler,delay,errorImage).start();
            else
                GetImage(strurl,errorImage);
        }
    }    
    
    /**
     * Built with the no-argument Handler constructor inside a field initializer, so handleMessage
     * runs on the thread that constructed this view, where setImageBitmap may be called.
     */
    Handler FunHandler = new Handler(){
        
         @Override  
        public void handleMessage(Message msg) {
            // what 0 is the only message GetImageThread sends. arg1 is its request number, so only
            // the latest request's image is shown.
            if(msg.what==0 && msg.arg1==LoadSeq)//显示获取到的图片
            {
                try{
                    Bitmap btp= (Bitmap)msg.obj;
                    if(btp!=null && !btp.isRecycled())
                    UuzoImageView.super.setImageBitmap(btp);
                }catch(Exception e){
                    
                }
                
            }
            
        }
    };
    
    /** The number of the latest setImageUrl request. */
    int LoadSeq=0;
    
    String GetCacheFileName(String strurl){
        
        return strurl.replaceAll("[.:/,%?&=]", "+").replaceAll("[+]+", "+");
    
    }
    
    /**
     * Tries each "|"-separated source in order and returns the first bitmap found, or errorImage
     * if none is found. It runs in three passes: read the cache, then load the sources, then write
     * empty marker files.
     */
    Bitmap GetImageGo(String strurl,Bitmap errorImage){
        
        String[] AUrls=strurl.split("\\|");
        Bitmap btp=null;
        // Counts sources that have a cache file, empty markers included; if every source has one,
        // the load pass is skipped.
        int CacheCount=0;//缓存文件数量
        for(String url:AUrls){
            try{
                // An empty cache path turns off all caching and leaves CacheCount at 0, so the
                // load pass always runs.
                if(!Common.UuzoImageView_UrlCachePath.equals("") ){
                    if(!url.equals(""))
                    {
                        //读取缓存图片
                        File fCacheFile = new File(Common.UuzoImageView_UrlCachePath+ GetCacheFileName(url));
                        if(fCacheFile.exists())
                        {
                            CacheCount++;
                            // A zero-length file is a marker left by the third pass: it counts as
                            // cached but is not decoded.
                            if(fCacheFile.length()>0)
                            {
                                btp=BitmapFactory.decodeFile(Common.UuzoImageView_UrlCachePath+GetCacheFileName(url));
                            }
                            
                        }
                    }
                }
            }catch(Exception e){}
            
            if(btp!=null)break;
        }
        
        // Runs when nothing was decoded from cache and at least one source lacks a cache file; an
        // empty entry, as in "a||b", never has one, so it always lets this pass run.
        if(btp==null && CacheCount!=AUrls.length)
        {
            for(String url:AUrls){
                if(!url.equals("")){
                    if(url.toLowerCase().startsWith("http") || url.toLowerCase().startsWith("ftp"))
                    {//网络路径
                        try{
                                URL iurl=new URL(url);
                                URLConnection conn = iurl.openConnection();
                                // Waits up to 5 s to connect and 10 s between reads; a timeout
                                // lands in the catch and the next source is tried.
                                conn.setConnectTimeout(5000);
                                conn.setReadTimeout(10000);
                                InputStream is = (InputStream) conn.getContent();
                                btp=BitmapFactory.decodeStream(is);
                                is.close();
                                if(btp!=null && !Common.UuzoImageView_UrlCachePath.equals("") && !url.equals("")){
                                    //保存图片到缓存
                                    FileOutputStream fos = new FileOutputStream(
                                            new File(Common.UuzoImageView_UrlCachePath+ GetCacheFileName(url)));
                                    // Bitmaps with alpha are cached as PNG to keep transparency,
                                    // the others as JPEG at quality 50.
                                    btp.compress(btp.hasAlpha()? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 50, fos);
                                    fos.flush();
                                    fos.close();
                                }
                        }catch(Exception e){
                            
                        }
                        
                        
                        
                    }else{
                        //本地图片
                        try{
                                // Local .mp4 paths, matched case-insensitively, are read with
                                // MediaMetadataRetriever to take a frame instead of being decoded
                                // as an image.
                                if(url.toLowerCase().endsWith(".mp4")){
                                    MediaMetadataRetriever media = new MediaMetadataRetriever();
                                    media.setDataSource(url);
                                    btp = media.getFrameAtTime();
                                    media.release();
                                }else
                                {
                                    btp = BitmapFactory.decodeFile(url);
                                }
                                
                                //保存图片到缓存
                                if(btp!=null && !Common.UuzoImageView_UrlCachePath.equals("") && !url.equals(""))
                                {
                                    FileOutputStream fos = new FileOutputStream(
                                            new File(Common.UuzoImageView_UrlCachePath+ GetCacheFileName(url)));
                                        btp.compress(btp.hasAlpha()? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 50, fos);
                                        fos.flush();
                                        fos.close();
                                }
                                    
                        }catch(Exception e)
                        {
                            
                        }    
                        
                    
                    }
                
                    if(btp!=null)break;
                }
            }
        }
        
        // Still nothing: writes an empty file for each non-empty, non-.mp4 source so later calls
        // find a marker and skip loading; .mp4 sources get no marker and are retried every time.
        if(btp==null && CacheCount!=AUrls.length)
        {
            //生成缓存文件
            if(!Common.UuzoImageView_UrlCachePath.equals(""))
            {
                for(String url:AUrls){
                    try{
                        if(!url.equals("") && !url.toLowerCase().contains(".mp4")){
                                File ImgCacheFile=new File(Common.UuzoImageView_UrlCachePath+GetCacheFileName(url));
                                FileOutputStream fosImgCache = new FileOutputStream(ImgCacheFile);
                                fosImgCache.flush();
                                fosImgCache.close();
                             }
                    }catch(Exception e){
                            
                    }
                }
            
            }
        
        }
        
       
        return btp!=null?btp:errorImage;
    }
    
    /**
     * Synchronous load: bumping LoadSeq first makes any background result still in flight stale,
     * so it cannot overwrite this image.
     */
    void GetImage(String strurl,Bitmap errorImage)
    {
        LoadSeq++;
        Bitmap btp=GetImageGo(strurl,errorImage);
        if(btp!=null && !btp.isRecycled())
        super.setImageBitmap(btp);
    }
    
    class GetImageThread extends Thread {
    
        GetImageThread(String strurl,Handler handle,int delay,Bitmap errorImage) {
            this.url=strurl;
            this.handle=handle;
            this.delay=delay;
            this.errorImage=errorImage;
        }
    
        String url="";
        /**
         * Numbered when the thread is constructed, on the caller's thread, so the newest
         * setImageUrl call holds the highest number and FunHandler drops older results.
         */
        int seq=++LoadSeq;
        Handler handle;
        int delay=0;
        Bitmap errorImage;
        @Override
        public void run() {
        
            super.run();
            // A delay of 0 skips the sleep; an interrupted sleep is ignored and loading starts at
            // once.
            if(delay>0)
            try {
            Thread.sleep(delay);
            } catch (Exception e) {
            }
        
            Bitmap btp=GetImageGo(url,errorImage);
            try {
                // The bitmap, which may be null or errorImage, is sent as message what 0 with seq
                // in arg1 for FunHandler's check.
                if(handle!=null)
                handle.sendMessage(handle.obtainMessage(0, seq, 0, btp));
                } catch (Exception e) {
                }
        
           
        
            try {
                if(!this.isInterrupted())
                this.interrupt();
            } catch (Exception e) {
            }
        
        
        }
    
    }
    
}


/*
 调用方式
 UuzoImageView.setImageUrl(String url);设置图片 url为本地路径路径 或是网络路径
 UuzoImageView.setImageUrl(String url,int delay);设置图片 延迟delay毫秒
 UuzoImageView.setImageUrl(String url,int delay,Bitmap errorImage);当操作发生异常时采用：误差图片替换显示
 
 销毁resource  UuzoImageView.destroy();
 */
