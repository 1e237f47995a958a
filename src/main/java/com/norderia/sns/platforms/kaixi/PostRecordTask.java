/*
 * Uploads one record, text plus a PNG image, to the Kaixin records endpoint on an AsyncTask
 * background thread and reports the outcome only through IVGUtils.PlatformsInfo. The image is read
 * from the path as a file, else through IVGUtils.getBitMap with the same path, else taken from the
 * app icon. The server reply is checked for null, then a Timeout marker, then an error body, and
 * last for a positive rid.
 */
package com.norderia.sns.platforms.kaixi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.norderia.sns.platforms.helper.PlatformsHelper;
import com.norderia.sns.platforms.utils.IVGUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PostRecordTask extends AsyncTask<Object, Void, Integer>{
    
    private static final String TAG = "PostRecordTask";
    
    /**
     * Receives publishOk or publishError; when it is null, outcomes are not reported anywhere.
     */
    private IVGUtils.PlatformsInfo platformsInfo = null;

    //发表操作标识
    public static final int RESULT_FAILED = 0x00000000;    
    /**
     * Of these codes, doInBackground returns only RESULT_FAILED, for missing arguments, and
     * RESULT_OK.
     */
    public static final int RESULT_OK = 0x00000001;
    public static final int RESULT_FAILED_NETWORK_ERR = -0x00000001;
    public static final int RESULT_FAILED_ARG_ERR = -0x00000002;
    public static final int RESULT_FAILED_JSON_PARSE_ERR = -0x00000003;
    public static final int RESULT_FAILED_MALFORMEDURL_ERR = -0x00000004;
    public static final int RESULT_CLASS_CAST_ERR = -0x00000005;
    public static final int RESULT_FAILED_ENCODER_ERR = -0x00000006;
    public static final int RESULT_FAILED_REQUEST_ERR = -0x00000007;
    public static final int RESULT_GET_FRIENDS_OK = 0x00000002;
    public static final int RESULT_GET_USERINFO_OK = 0x00000003;
    public static final int RESULT_POST_RECORD_OK = 4;
    public static final int RESULT_POST_RECORD_FAILED = 5;
    public static final int PUBLISH_OK = 1003;
    public static final int PUBLISH_ERROR = 1004;
    
    //请求的URL路径
    private static final String RESTAPI_INTERFACE_POSTRECORD = "/records/add.json";
    
    public PostRecordTask(IVGUtils.PlatformsInfo platformsInfo){
        this.platformsInfo = platformsInfo;
    }

    /**
     * Left empty, because outcomes reach callers through platformsInfo inside doInBackground
     * rather than through the returned code.
     */
    @Override
    protected void onPostExecute(Integer result) {

    }

    /**
     * 入口参数如下:
     *   kaixin, content, path, context, timeout
     *      
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Integer doInBackground(Object... params) {
        
        // Five parameters are read below.
        if(params == null || params.length == 0 || params.length < 5){
            
           if(platformsInfo != null)
               platformsInfo.publishError(PlatformsHelper.KAIXIN, false);
           
           return RESULT_FAILED;
        }
        
        // Positional arguments in the order IVGKaixin's handler passes them; the timeout must be
        // an Integer.
        Kaixin kaixin  = (Kaixin)params[0];
        String content = (String )params[1];
        String path = (String )params[2];
        Context context = (Context)params[3];
        int timeout = ((Integer)params[4]).intValue();
        

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Tries the path as a local file first.
        Bitmap bm = BitmapFactory.decodeFile(path);
        
        if(bm == null){
            try {
                // Network and IO failures are only printed; bm stays null and falls through to the
                // app icon.
                bm = IVGUtils.getBitMap(context, path, 0);
            } catch (SocketTimeoutException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        if(bm == null){
            bm = PlatformsHelper.getAppIcon(context);
        }
        
        // Compressed to bytes before recycle, so the stream stays readable after the bitmap is
        // freed.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        InputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        if (bm != null && !bm.isRecycled()) {
            bm.recycle();
        }
        
        try {
            
            Bundle bundle = new Bundle();
            // The text is sent as UTF-8 bytes; getBytes can throw UnsupportedEncodingException, an
            // IOException caught below.
            bundle.putByteArray("content", content.getBytes("utf-8"));
            
            Map<String, Object> photoes = new HashMap<String, Object>();
            // The image stream is the only upload part, stored under the key filename.
            photoes.put("filename", isBm);
            
            String jsonResult = kaixin.uploadContent(context,
                                                     RESTAPI_INTERFACE_POSTRECORD, 
                                                     bundle, 
                                                     photoes, 
                                                     timeout);
            // Outcomes are checked in order: null and Timeout before any parsing, an error body
            // before reading rid. publishError gets true only for Timeout.
            if(jsonResult == null){
                System.out.println("jsonResult == null");
                if(platformsInfo != null)
                    platformsInfo.publishError(PlatformsHelper.KAIXIN, false);
            }else if("Timeout".equals(jsonResult)){
                
            	System.out.println("KaixinError.Timeout");
            	
                if(platformsInfo != null)
                    platformsInfo.publishError(PlatformsHelper.KAIXIN, true);
                
            }else{
                
                KaixinError kaixinError = Util.parseRequestError(jsonResult);
                
                if(kaixinError != null){
                	System.out.println("kaixinError != null");
                    if(platformsInfo != null)
                        platformsInfo.publishError(PlatformsHelper.KAIXIN, false);
                
                }else{
                    
                    // A reply that is not JSON throws JSONException here and reaches the final
                    // catch, which reports publishError with false.
                    long rid = getRecordID(jsonResult);
                    System.out.println("rid  = " + rid);
                    
                    // A rid of 0 or less, including a missing rid, counts as a failure.
                    if(rid > 0){
                        if(platformsInfo != null)
                            platformsInfo.publishOk(PlatformsHelper.KAIXIN);
                    }else{
                        if(platformsInfo != null)
                            platformsInfo.publishError(PlatformsHelper.KAIXIN, false);
                    }
                }
            }
           
        } catch (MalformedURLException e) {
            Log.e(TAG, "", e);
            if(platformsInfo != null)
                platformsInfo.publishError(PlatformsHelper.KAIXIN, false);
        } catch (IOException e) {
            Log.e(TAG, "", e);
            if(platformsInfo != null)
                platformsInfo.publishError(PlatformsHelper.KAIXIN, false);
        } catch (Exception e) {
        	Log.e(TAG, "", e);
        	if(platformsInfo != null)
                platformsInfo.publishError(PlatformsHelper.KAIXIN, false);
        }
        // Returned after every attempt that passed the argument check, whatever the upload's
        // outcome.
        return RESULT_OK;
    }

    /**
     * 获取发表成功后的回复id
     */
    private long getRecordID(String jsonResult) throws JSONException{
        
          long rid = 0;
          JSONObject jsonObj = new JSONObject(jsonResult);
          
          if(jsonObj != null){
              
              // optLong gives 0 when rid is absent or not a number.
              rid = jsonObj.optLong("rid");
          }
          return rid;
    }
}
