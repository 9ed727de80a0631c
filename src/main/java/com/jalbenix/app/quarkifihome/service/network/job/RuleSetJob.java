/*
 * Builds one switch rule as JSON, encodes it with DataControl and posts it over CoAP to the
 * device's setRule endpoint on a background thread, then calls done or fail on the
 * RuleJobFinisher. The constructor works out the schedule and whether the trigger is a temperature
 * reading. doInBackground assembles the rule and hands it to sendWithRetry, which writes its
 * outcome into resultCode. onPostExecute reads resultCode, not the Long that doInBackground
 * returns. When a trigger is set, a copy of the rule with an empty trigger is posted first and the
 * full rule second.
 */
package com.jalbenix.app.quarkifihome.service.network.job;

import android.os.AsyncTask;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.RuleSvcManager;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.TimedRule;
import com.jalbenix.app.quarkifihome.service.network.controller.RuleJobFinisher;
import com.jalbenix.app.quarkifihome.util.DataControl;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.json.JSONObject;

public class RuleSetJob extends AsyncTask< Void, Void, Long> {



    private int retryCount=0;
    private String deviceId;
	private String switchState;
	private String trigger;
	private  RuleJobFinisher finisher;
	private boolean applyAll=false;
	private boolean useDuration=false;
	/**
	 * 0 means success and -1 means failure. It is written on the background thread and read by
	 * onPostExecute on the UI thread.
	 */
	private long resultCode=0;
    /**
     * Both startHour and startMinute stay -1 when no timed rule exists, and then doInBackground
     * sends no on or off times.
     */
    private int startHour=-1;
    private int startMinute=-1;
    /**
     * When true, doInBackground sends action "range" in place of "follow".
     */
    private boolean isRangeAction=false;

    /**
     * Added to an on-time in seconds as period*60, so it is a count of minutes.
     */
    private int period=-1;
    private String version="1";

   

	
	public RuleSetJob(String deviceId, String state,String trigger,boolean applyAll,  boolean useDuration,String tempRange,String version,RuleJobFinisher finisher )
	
	{
		this.deviceId=deviceId;
		this.switchState=state;
		this.trigger=trigger;
		this.finisher=finisher;
		this.applyAll=applyAll;
		this.useDuration=useDuration;
        this.version=version;

        // A null result leaves the schedule fields at -1.
        TimedRule timedRule=RuleSvcManager.getInstance().getSourceSwitchTime(deviceId,state);

        if (timedRule!=null)
        {
            this.startHour=timedRule.getHours();
            this.startMinute=timedRule.getMinutes();
            this.period=timedRule.getPeriod();
        }

        // The trigger must not be null; an empty string means no trigger. For example,
        // "X-d1.temperature" splits into sensorDevice "d1" and sensor "temperature".
        if (!trigger.isEmpty())
        {
            StringTokenizer sensorST = new StringTokenizer(trigger, ".");
            String firstPart = sensorST.nextToken();
            StringTokenizer deviceST = new StringTokenizer(firstPart, "-");
            // skip the device type prefix
            deviceST.nextToken();
            String sensorDevice = deviceST.nextToken();
            String sensor = sensorST.nextToken();
            Device deviceInstance=StorageHandler.getInstance().getDeviceStorage().getDevice(sensorDevice);
            if (deviceInstance.getDeviceType().contains("TEMP")&&sensor.equals("temperature")){
                this.isRangeAction = true;}

        }


		
		Log.e("RuleSetJob", " RuleSetJob action  task triggered for "+trigger);


	}
	
	/**
	 * retryCount is a field, so it is shared across the recursive calls and reset only on success.
	 * When useOtherValues is set, otherData goes out first; once it is answered, data is sent with
	 * a fresh retry budget. An exception sets resultCode to -1.
	 */
	private void sendWithRetry(final String url2,final String data,int maxRetry,final boolean useOtherValues,final String otherData)


    {

        try
        {
        	 CoapClient client1=new CoapClient(url2);


             client1.useNONs();
             // A null response below means no reply arrived within this 500 ms timeout.
             client1.setTimeout(500L);
             CoapResponse    response1=null;
             response1=useOtherValues?client1.post(otherData, 0):client1.post(data, 0);

            
         		   Log.e("RuleSetJob", " push data invoked");
          

        		   if (response1==null)
           		{
           			Log.e("RuleSetJob", "failure..calling again"+retryCount);
           			// The count is compared before it is incremented. With maxRetry 6, a failed
           			// send at counts 0 to 5 retries, and the check at count 6 gives up, so at most
           			// 7 sends are made.
           			if(retryCount++ < maxRetry)
           			{
           				try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
           				
           				sendWithRetry(url2,data, maxRetry, useOtherValues, otherData);
           			}

           			else
           			{
           				resultCode=-1;
           			}
           			
           		}
           		
           		else
           		{
                      if (useOtherValues)
                      {
                          retryCount=0;
                          sendWithRetry(url2,data, maxRetry, false, otherData);
                      }
                      else
                      {
                          Log.e("RuleSetJob", "seccess");
                          resultCode=0;
                          retryCount=0;
                      }
           			
           			
           			
           		}
        	 
        	 
        	 
   

        } catch (Exception e) {
            Log.e("RuleSetJob", " Failed to send rule"+e.getMessage());
            resultCode=-1;
		}
  
    }
	
	
	

    @Override
    protected Long doInBackground(Void... params)
    {

	 String url;
	 try
     {
	   JSONObject obj=new JSONObject();
		
	   if (applyAll)
	   {
		   obj.put("applyall", true);
	   }
	   
	   obj.put("onv", version);


       // Current time in whole seconds since the epoch.
       obj.put("synchtime", System.currentTimeMillis()/1000);
	   if (!trigger.isEmpty()){
		   obj.put("trigger", trigger);
		   obj.put("action", "follow");
	   }


        // This overrides the action from the trigger branch. The range check below runs later, so
        // "range" wins over "follow", while a duration of 120 is still included.
        if (this.useDuration)  {
		   obj.put("action", "follow");
		   obj.put("duration", 120);
	   }

       if (this.isRangeAction) {
           obj.put("action", "range");
           obj.put("range", 28);
       }
	   obj.put("switch", this.switchState);
		
	   

       // The calendar keeps today's date and the current seconds and only the hour and minute
       // change. For example, 07:30 with period 60 gives off = on + 3600.
       if (startHour!=-1&&startMinute!=-1)
       {
           Calendar cal = GregorianCalendar.getInstance();
           cal.set(Calendar.HOUR_OF_DAY, startHour);
           cal.set(Calendar.MINUTE,startMinute);
           long onTime = cal.getTime().getTime() / 1000;
           long offTime =onTime+(period*60);
           obj.put("on", onTime);
           obj.put("off", offTime);
       }
		   

       // The target host comes from the stored device for deviceId, not from the trigger's device.
       Device deviceInstance=StorageHandler.getInstance().getDeviceStorage().getDevice(this.deviceId);
	 
	 
	 
	    		 Log.e("RuleSetJob", " Attempting to trigger switch action"+obj.toString());
	    		 String encode= DataControl.retrieveCorrectKey();
	    		 String encData= DataControl.encode(obj.toString(),encode );
	    		 url="coap://"+deviceInstance.getHostName()+":5683/v1/f/setRule";

                 String encData2 = "";
                 boolean useOtherVal=false;
                 // encData has already been encoded with the real trigger. Clearing the trigger
                 // only affects encData2, which sendWithRetry posts first.
                 if (!this.trigger.isEmpty()){
                     obj.put("trigger", "");
                     encData2= DataControl.encode(obj.toString(),DataControl.retrieveCorrectKey() );
                     useOtherVal=true;

                 }



               	 sendWithRetry(url,encData, 6,useOtherVal,encData2);

    }

   	 
   	
   	 	 
   	  
    catch(Exception e)
    {
    	
   	 Log.e("RuleSetJob", " Failed to set switch action"+e.getMessage());
   	 resultCode=-1;
   	
    }

    // The same value is returned in every case, so the outcome travels only through resultCode.
    return (long) 0 ;

    }
	   
    @Override
    protected void onPostExecute(Long result) {
    	
    	if (resultCode==0)
    	{finisher.done();
    	}
    	else
    	{finisher.fail();
    	}
    }
	
	
	
	
    
    
    protected void onProgressUpdate() {
    }
	
	

}
