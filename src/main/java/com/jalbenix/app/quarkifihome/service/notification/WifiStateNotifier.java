/*
 * Singleton that tracks whether the phone is on the home WiFi and reacts to network changes.
 * initialize stores the context and registers WifiReceiver on an executor thread for network state
 * and connectivity broadcasts. On a disconnect the receiver clears the flags. After 2 s it opens
 * the Disconnection screen if network checking is enabled, no network is active and the app was in
 * the foreground. On a connect it closes that screen when the app is in the foreground. If the
 * SSID matches the stored home WiFi, it also sets atHome and restarts MessageReceiver through
 * NetworkListener. MonitorCommunicator reads the context and the home state from here.
 */
package com.jalbenix.app.quarkifihome.service.notification;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.jalbenix.app.quarkifihome.activity.Disconnection;
import com.jalbenix.app.quarkifihome.service.cloudsvc.RESTUtil;
import com.jalbenix.app.quarkifihome.service.dao.WifiHandler;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.WiFiConnectionInfo;
import com.jalbenix.app.quarkifihome.service.network.endpoint.MessageReceiver;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.WifiConnectionListener;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class WifiStateNotifier  {

	private static WifiStateNotifier INSTANCE=new WifiStateNotifier();
	/**
	 * Null until initialize or setContext is called. Only getConnectivityStatus and isAtAhome
	 * check for null.
	 */
	private Context con;
	/**
	 * Once true it stays true until the receiver sees a disconnect.
	 */
	private boolean atHome=false;
	private boolean exitPlanned=false;
    private boolean enableNetworkCheck =false;
    private boolean thereNetwork=true;
  	/**
  	 * Written by the receiver on the main thread before the disconnect runnable reads it.
  	 */
  	private boolean appForeground=false;
    private WifiReceiver receiver;


	private  WifiStateNotifier()
	{
			
	}
	
	public static WifiStateNotifier getInstance()
	{
		
		return INSTANCE;
		
	}
	
	
	
	
	
	/**
	 * Posts an empty JSON object. The server counts as reachable when the reply parses and has no
	 * non-null "conresult". Any exception returns false.
	 */
	public boolean checkServerReachability()
	{
		
		String serverURL= "https://api.hub.example/api/device";
		try{
		JSONObject postObj=new JSONObject();
		String data=postObj.toString();
		String httpresp=RESTUtil.sendPostRequest(serverURL, data);
		JSONObject result=new JSONObject(httpresp);
		if (!result.isNull("conresult"))
		{
			Log.e("synch", "connection not availble");
			return false;
		}
		else
		{
			return true;
		}
			
		}
		catch(Exception e){
			
			return false;
		}
		
		
		
		
		
	}
	
	 /**
	  * Returns 1 when any network is active and 0 when there is none or no context has been
	  * stored.
	  */
	 public  int getConnectivityStatus() {
	        if (this.con == null)
	            return 0;
	        ConnectivityManager connManager = (ConnectivityManager) this.con.getSystemService(Context.CONNECTIVITY_SERVICE);
	        if (connManager == null)
	            return 0;
	        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
	        if (networkInfo != null)
	            return 1;
	        return 0;
	    }
	
	
	public Context getContext()
	{return this.con;}
	
	/**
	 * Returns the SSID of the configured network whose id matches the current connection, or ""
	 * when none matches or the list is null.
	 */
	public String getSSID()
	{
		
		WifiManager wm = (WifiManager) this.con.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		
		String ssid="";
		if (wm != null ) {
			

			List<WifiConfiguration> configuredWifiList = wm.getConfiguredNetworks();
			
			
    		if (configuredWifiList!=null)
    		{
    			for (WifiConfiguration config : configuredWifiList) {
				 
					   if (config.networkId == wm.getConnectionInfo().getNetworkId()) 
					   {
						   ssid=config.SSID;
						   
						   if (ssid!=null && ssid.length()>2)
						   {
						   // strip the surrounding quotes
						   ssid=ssid.trim().substring(1, ssid.length()-1);
						   }
						 
					   }
    			}
				
				}
    		 
		}
		
		return ssid;
	}
	public void initialize(Context con) {
		
		this.con=con;
        // Registration runs on an executor thread, so the receiver may not be registered yet when
        // initialize returns.
        ActionExecutor.execute(new Runnable() { 
		    	@Override
			    public void run() { 
		
		registerReceiver2();
            }
		    
        });
		
		
		} 
	   
	
	
	/**
	 * Frequencies above 3000 MHz count as 5 GHz. For example, 5180 returns false and 2437 returns
	 * true. Before Lollipop, or without connection info, the result is true.
	 */
	public boolean is2_4g()
	{	

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            WifiManager wm = (WifiManager) this.con.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null )
            {
                if (wm.getConnectionInfo()!=null )
                {
                    if (wm.getConnectionInfo().getFrequency()>3000)
                    {
                        return false;

                    }
                }
            }
        }

        return true;
	
	}
	
	public boolean isAtAhome() {
		
		if (this.con==null)
		{
			return false;
		}
		
		// The check is redone only while atHome is false, so a true result is cached.
		if (atHome==false)
		{
			
		// Both sides are wrapped in quotes, trimmed and compared without regard to case. For
		// example, "Home" matches a stored " home ".
		String SSID="\""+this.getSSID()+"\"";
		WifiHandler wifiStore=StorageHandler.getInstance().getWifiHandler();
		
		
		if (SSID!=null && wifiStore!=null)
		{
			if (wifiStore.getWiFi()!=null)
			{
			
			if (SSID.equalsIgnoreCase("\""+wifiStore.getWiFi().getSSID().trim()+"\""))
				{
					atHome=true;
				}
				
			}
		}
		
		
		
		}
		
	    return atHome;
	}



    public boolean isEnableNetworkCheck() {
        return enableNetworkCheck;
    }

    public boolean isExitPlaned() {
        return exitPlanned;
    }


    /**
     * True only when the active network is connected or connecting. Like the methods that follow,
     * this needs a stored context.
     */
    public boolean isNetworkAvailable()
    {
        boolean toReturn;
        ConnectivityManager cm = (ConnectivityManager)this.con.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm!=null && cm.getActiveNetworkInfo()!=null)
        {
        	toReturn= cm.getActiveNetworkInfo().isConnectedOrConnecting();
        }
        else
        {
        
        	return false;
        }

        return toReturn;

    }

    public boolean isThereNetwork() {
        return thereNetwork;
    }
    /**
     * unregisterReceiver throws when the receiver is not registered, and that exception is ignored
     * here.
     */
    public void release()
    {
    	try {
    		this.con.getApplicationContext().unregisterReceiver(receiver);	
		} catch (RuntimeException e) {
		}
    	
    }
   
    private void registerReceiver2()
    {
		WifiStateNotifier.NetworkListener networkListener= new WifiStateNotifier.NetworkListener();
		
	
		// The previous receiver is unregistered first, so repeated calls to initialize do not
		// leave two receivers.
		if (receiver!=null)
		{
		try {
			this.con.getApplicationContext().unregisterReceiver(receiver);	
		} catch (RuntimeException e) {
		}
		}
		
	

		receiver = new WifiStateNotifier.WifiReceiver(networkListener);
		
		
	
	   	// Both actions carry NetworkInfo under the same "networkInfo" extra key that onReceive
	   	// reads.
	   	IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
	   	filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	  
	    this.con.getApplicationContext().registerReceiver(receiver, filter);
	   
	
	    
    	
    	
    	
    }

    public void setContext(Context con) {
        this.con = con;
    }

    public   void setEnableNetworkCheck(boolean enable){
        this.enableNetworkCheck =enable;
    }

    public void setExitPlaned(boolean exitPlaned) {
        this.exitPlanned = exitPlaned;
    }


    private class NetworkListener implements WifiConnectionListener
	
	  {
	    /**
	     * The home SSID is read once, when the receiver is registered. Later changes to the stored
	     * WiFi take effect only after registerReceiver2 runs again.
	     */
	    WiFiConnectionInfo wifiInfo=StorageHandler.getInstance().getWifiHandler().getWiFi();  
		String connectId;
		public NetworkListener() {	
			 
			if (wifiInfo == null)
			{
			connectId="";	
			}
			else
			{
				connectId=StorageHandler.getInstance().getWifiHandler().getWiFi().getSSID().trim();
			}
		}
	      
	      public String  getConnectId()
	      {
	    	  return connectId;
	      }
	      
	      /**
	       * Blocks the calling thread for 5 s between stopping and recreating the message
	       * receiver. Synchronized because both registered actions report the same connect, so
	       * two runs on ActionExecutor must restart the receiver one after the other.
	       */
	      public synchronized void networkConnected()
	      {
	    	  Log.e("wificheck", "restarting scanning");  
	    	  MessageReceiver.getInstance().stopListening(false);
	    	  try {
  				Thread.sleep(5000);
  			} catch (InterruptedException e1) {
  			}
	    	  MessageReceiver.getInstance().recreateHandler();
	    	
	    	  
	    	  	     	  
	    	  
	      }
	      
	  }
      
	
	
	
	

	
	private class WifiReceiver extends BroadcastReceiver {
		WifiConnectionListener  listener; 
        public WifiReceiver(WifiConnectionListener  listener) 
        {
        	this.listener=listener;	
        	Log.e("WifiStateNotifier", " listener initiated with ..."+listener.getConnectId());
        }
         
        
		@Override
        public void onReceive(Context c, Intent intent) {
           
			 String action = intent.getAction();          
			 NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				
			 // get() blocks onReceive until the foreground check finishes, so appForeground is set
			 // before the runnable is queued.
			 if (NetworkInfo.State.DISCONNECTED.equals(networkInfo.getState()))
		     {
                 try {

                     appForeground = new ForegroundCheckTask().execute(c).get();

                 } catch (ExecutionException e) {
                     e.printStackTrace();
                 } catch (InterruptedException e) {
                     e.printStackTrace();
                 }
                 ActionExecutor.execute(new Runnable() {

						@Override
						public void run() {
							Log.e("WifiStateNotifier", " listener disconnected from ..."+currentSsid(c));
							 // The flags are cleared at once. The 2 s wait gives a replacement
							 // network time to come up before the check below.
							 atHome = false;
	                    	 exitPlanned=false;
                             thereNetwork =false;

                             try {
                                 Thread.sleep(2000);
                             } catch (InterruptedException e) {
                                 e.printStackTrace();
                             }


                             // No screen is shown when network checking is off or any network is
                             // active.
                             if ( !enableNetworkCheck ||getConnectivityStatus()==1 ) {return;}
                             if (appForeground) {
                                 Log.e("WifiStateNotifier", " listener is disconnected from all networks. Going to show disconnect msg");
                                 Intent intent = new Intent(c, Disconnection.class);
                                 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                 c.startActivity(intent);

                             }

							
						}
					});
                 
		     }
		 	
			  
				 if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState()))
	                {

					  // Here the foreground check is not awaited. onPostExecute runs on the main
					  // thread once the check returns.
					  new ForegroundCheckTask() {
						  @Override
						  protected void onPostExecute(Boolean foreground) {
							  if (Boolean.TRUE.equals(foreground))
							  {
								  thereNetwork =true;
								  exitPlanned=false;

								  Disconnection.finishOff();
							  }
						  }
					  }.execute(con);
	                 }
			  
	            
	            
				// The extra info holds the SSID in quotes. When it is missing, the current WiFi
				// SSID is used, which WifiInfo also returns in quotes.
				String ssid = networkInfo.getExtraInfo();
	            if (ssid==null)
	            {
	               ssid =currentSsid(c);	
	                
	            }
	          
	            if (NetworkInfo.State.CONNECTED.equals(networkInfo.getState()))
	            {
		             // connectId is wrapped in quotes to match that form. For example, connectId
		             // Home matches "\"home\"".
		             if (ssid!= null && ssid.equalsIgnoreCase("\""+listener.getConnectId()+"\""))

		             {
		            	 atHome=true;
		            	 Log.e("WifiStateNotifier", " device connected to designated wifi network...");
		            	 // networkConnected sleeps for 5 s, so it runs off the main thread.
		            	 ActionExecutor.execute(new Runnable() {
		            		 @Override
		            		 public void run() {
		            			 listener.networkConnected();
		            		 }
		            	 });
		             }
	            	
	            }
	        }
		
		
		/**
		 * Returns null when the WiFi manager has no connection info or no SSID.
		 */
		private String currentSsid(Context c2)
	    {
	          WifiManager wifiManager = (WifiManager) c2.getSystemService(Context.WIFI_SERVICE);
	          WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	          if (wifiInfo != null && wifiInfo.getSSID()!=null)
	          {
	              return wifiInfo.getSSID();
	          }
	         return null;
	    }
    }
	
	private class ForegroundCheckTask extends AsyncTask<Context, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Context... params) {
            final Context context = params[0].getApplicationContext();
            return isAppInForeground(context);
        }

        /**
         * True when any running process named after this package has foreground importance. A null
         * process list gives false.
         */
        private boolean isAppInForeground(Context context) {
            boolean result=false;
             ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
            if (runningProcesses == null) {
                return false;
            }
            final String packageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && processInfo.processName.equals(packageName)) {
                    result = true;
                }
            }
            return result;
        }
    } 
	
}
