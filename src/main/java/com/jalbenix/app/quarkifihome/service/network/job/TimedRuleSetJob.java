/*
 * Sends a switch rule to a device over CoAP, finding the rule's trigger in RuleSvcManager: the
 * source switch first, and the source sensor if there is none. The trigger gets the source
 * device's type as a prefix. The first constructor sends no schedule. The second adds a start time
 * and a period in minutes, which become on and off times. doInBackground builds and encodes the
 * JSON and posts it up to 5 times. onPostExecute reports to the finisher according to resultCode.
 */
package com.jalbenix.app.quarkifihome.service.network.job;

import android.os.AsyncTask;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.RuleSvcManager;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.network.controller.RuleJobFinisher;
import com.jalbenix.app.quarkifihome.util.DataControl;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.json.JSONObject;

public class TimedRuleSetJob extends AsyncTask< Void, Void, Long> {

    private int retryCount=0;
    private String deviceId;
	private String switchId;
    /**
     * These stay -1 when the first constructor is used, so no on or off times are sent.
     */
    private int startHour=-1;
    private int startMinute=-1;
    private int periodMinutes;
	private String trigger;
	private  RuleJobFinisher finisher;
	private long resultCode=0;
    /**
     * Sent as "onv" in the rule.
     */
    private String onValue="1";

	public TimedRuleSetJob(String deviceId, String switchId,String onValue,RuleJobFinisher finisher )
	
	{
		this.deviceId=deviceId;
		this.switchId=switchId;
		this.finisher=finisher;
       this.onValue=onValue;
		// The result must not be null; an empty string means there is no source switch, and the
		// source sensor is tried next.
		trigger=RuleSvcManager.getInstance().getSourceSwitch(deviceId, switchId);
		
		
		if (trigger.isEmpty())
		{
			trigger=RuleSvcManager.getInstance().getSourceSensor(deviceId, switchId);	
		}
		
		
		if (!trigger.isEmpty())
		{
			// The first token before "." is the source device id. For example, "d1.motion" with
			// stored type "T1" becomes "T1-d1.motion".
			StringTokenizer st = new StringTokenizer(trigger,"."); 
			String  deviceIDPart=st.nextToken();
			
			Device dev=StorageHandler.getInstance().getDeviceStorage().getDevice(deviceIDPart);
			
			// When the device is unknown, the trigger is kept without a type prefix.
			if (dev!=null)
					{
				trigger=dev.getDeviceType()+"-"+trigger;
					}
			
			
		}
   
		
		
		Log.e("RuleSetJob", " RuleSetJob action  task triggered for "+switchId);


	}
	
	/**
	 * retryCount is a field shared across the recursion. maxRetry 4 allows up to 5 sends, 500 ms
	 * apart, before resultCode is -1. An exception also sets resultCode to -1.
	 */
	private void sendWithRetry(final String url2,final String data,int maxRetry)


    {

        try
        {
        	 CoapClient client1=new CoapClient(url2);
             client1.useNONs();
             client1.setTimeout(500L);
             CoapResponse    response1=null;
             response1=client1.post(data, 0);

            
         		   Log.e("RuleSetJob", " push data invoked");


        		   if (response1==null)
           		{
           			Log.e("RuleSetJob", "failure..calling again"+retryCount);
           			if(retryCount++ < maxRetry)
           			{
           				try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
           				
           				sendWithRetry(url2,data, maxRetry);
           			}

           			else
           			{
           				resultCode=-1;
           			}
           			
           		}
           		
           		else
           		{

					Log.e("RuleSetJob", "seccess");
					resultCode=0;
					retryCount=0;
					
           		}
        	 


        } catch (Exception e) {
			resultCode=-1;
		}
  
    }
	

    @Override
    protected Long doInBackground(Void... params) 
	    {
	    	
	   
	   	
	   	
	    	
	    	
	    	 String url;
	   	 try{


		   JSONObject obj=new JSONObject();

           obj.put("synchtime", System.currentTimeMillis()/1000);

		   obj.put("switch", this.switchId);

		   
		   if (!trigger.isEmpty()){
			    obj.put("trigger", trigger);
			    obj.put("action", "follow");
			  
		   }
		   
		   // This check runs on the prefixed trigger, so the device type text is searched as well.
		   // A match replaces "follow" with "positive" and adds a duration of 120.
		   if (this.trigger.contains("motion")||this.trigger.contains("gas"))
		   {
			   obj.put("action", "positive");
			   obj.put("duration", 120);

		   }
		   
		    // This is the same conversion as in RuleSetJob. For example, 22:00 with periodMinutes
		    // 30 gives off = on + 1800 seconds.
		    if (startHour!=-1&&startMinute!=-1)
		    {
		    	Calendar cal = GregorianCalendar.getInstance();
		        cal.set(Calendar.HOUR_OF_DAY, startHour);
		        cal.set(Calendar.MINUTE,startMinute);
		        long onTime = cal.getTime().getTime() / 1000;
		        long offTime =onTime+(periodMinutes*60);
		        obj.put("on", onTime);
		        obj.put("off", offTime);		
		      }


		   obj.put("onv", this.onValue);
		   
		   Device deviceInstance=StorageHandler.getInstance().getDeviceStorage().getDevice(this.deviceId);
		 
		 
		 
		    		 Log.e("RuleSetJob", " Attempting to trigger switch action"+obj.toString());
		    		 String encode= DataControl.retrieveCorrectKey();
		    		 String encData= DataControl.encode(obj.toString(),encode );
		    		 url="coap://"+deviceInstance.getHostName()+":5683/v1/f/setRule";
		    	

		    		 // With maxRetry 4 the first send plus 4 retries are allowed.
		    		 sendWithRetry(url,encData, 4);
		   
		    }

		   	 
		   	
	    
	   	 
    catch(Exception e){
   	 resultCode=-1;
   	 Log.e("RuleSetJob", " Failed to set switch action"+e.getMessage());
   	
    }
    

    // The outcome is carried only in resultCode.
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

    /**
     * This constructor resolves the trigger in the same way as the other one, but also stores a
     * schedule, so on and off are sent.
     */
    public TimedRuleSetJob(String deviceId, String switchId, int startHour, int startMinute, int periodMinutes, String onValue, RuleJobFinisher finisher )

    {
        this.deviceId=deviceId;
        this.switchId=switchId;

        this.periodMinutes=periodMinutes;
        this.finisher=finisher;

        this.startHour=startHour;
        this.startMinute=startMinute;
        this.onValue=onValue;


        trigger= RuleSvcManager.getInstance().getSourceSwitch(deviceId,switchId);


        if (trigger.isEmpty())
        {
            trigger=RuleSvcManager.getInstance().getSourceSensor(deviceId, switchId);
        }

        if (!trigger.isEmpty())
        {
            StringTokenizer st = new StringTokenizer(trigger,"."); 
            String deviceIDPart=st.nextToken();

            Device dev=StorageHandler.getInstance().getDeviceStorage().getDevice(deviceIDPart);


            if (dev!=null)
            {
                trigger=dev.getDeviceType()+"-"+trigger;
            }


        }

        Log.e("RuleSetJob", " RuleSetJob action  task triggered for "+switchId);


    }
	
    
    
    protected void onProgressUpdate() {
    }
	
	

}
