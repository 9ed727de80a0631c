/*
 * Singleton that announces the phone's address on the home network by UDP multicast. A call does
 * nothing unless WifiStateNotifier reports home WiFi, the phone has a usable IP, and at least 5 s
 * have passed since the last accepted call. The sending runs on ActionExecutor and makes two
 * datagrams 500 ms apart. Each datagram wraps an encoded JSON map from the MAC address to an
 * address under the "monitor" key.
 */
package com.jalbenix.app.quarkifihome.service.notification;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.ServiceEndpoints;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.DataControl;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorCommunicator  {
	    	
	private static MonitorCommunicator instance=new MonitorCommunicator();
	    
    /**
     * Time in ms of the last accepted call, used for the 5000 ms throttle.
     */
    private  long lastSendTime=0;
    
    private MonitorCommunicator(){
    }
    
    public static MonitorCommunicator getInstance(){
    	return  instance;
    			
    }
	
	    
		    
  
    public  void sendMulticast(){
    	
    	// Uses the context stored in WifiStateNotifier, so that class must have been initialized
    	// first.
    	this.sendMulticast(WifiStateNotifier.getInstance().getContext());
    }
    
    
		public  void sendMulticast(Context con){

			    Log.e("LightMgr", "about to invoke multicast in new class");
                if (!WifiStateNotifier.getInstance().isAtAhome())
                {
                    return;

                }
            Log.e("LightMgr", "about to invoke multicast in new class abou to invoke now");

		    WifiManager wifiMgr = (WifiManager) con.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		    
		    String ip=Formatter.formatIpAddress(wifiMgr.getConnectionInfo().getIpAddress());
		    
		   	// The colons are removed and the MAC address is used as the JSON key.
		   	final String macAddress = wifiMgr.getConnectionInfo().getMacAddress().replace(":","");

		   	if (macAddress==null||ip==null||ip.trim().isEmpty()||ip.contains("0.0.0.0")||ip.equals(""))
		   		return;
		    
		   	
		   	Log.e("LightMgr", "about to invoke multicast time check now");
		   	// For example, with the last send at t, a call at t+3000 returns here and a call at
		   	// t+6000 goes on.
		   	if((System.currentTimeMillis()-lastSendTime)<5000)
		   	{
		   		return;
		   	}
		   	
		   	
		   	// The time is stored before the async send runs, so the throttle counts from
		   	// scheduling, not from delivery.
		   	lastSendTime=System.currentTimeMillis();
		   	Log.e("MULTICAST IP", ip);
		    
	        
			    final String ipAddress = ip;
		        ActionExecutor.execute(new Runnable() {

					@Override
					public void run() {
						
						 JSONObject obj=new JSONObject();
						 int cnt=0;
						 while(cnt<2){
								 
							 try {
								// Only the first pass can use the multicast group address, and
								// only when the "home" synch type is set. The second pass writes
								// the phone IP under the same key and replaces that value.
								if (cnt==0 && StorageHandler.getInstance().getAdvSettingStorage().getSynchType("home"))
								{
									try {
										
										obj.put(""+macAddress+"", ServiceEndpoints.MULTICAST_LISTENER_IP);
									} catch (JSONException e) {
										Log.e("Device Discovery", " Failed to push wifi acess point"+e.getMessage());
									}
									
								}
								
								else
								{
									try {
										obj.put(""+macAddress+"", ""+ipAddress+"");
									} catch (JSONException e) {
										Log.e("Device Discovery", " Failed to push wifi acess point"+e.getMessage());
									}
									
								}
								
								Log.e("Multicast send", " Sending data"+obj.toString());
								 MulticastSocket multsocket;
								  multsocket = new MulticastSocket();
								  try {
								    InetAddress multcastInetaddress = InetAddress.getByName(ServiceEndpoints.MULTICAST_LISTENER_IP);
								   // Each datagram is a fresh socket sending {"monitor": encoded
								   // JSON} to the listener group and port. The socket is closed in
								   // finally.
								   byte[] b =("{\"monitor\" :\""+DataControl.encode(obj.toString(),DataControl.retrieveCorrectKey())+ "\" }").getBytes();
								   DatagramPacket ipPacket =new DatagramPacket(b,b.length, multcastInetaddress ,ServiceEndpoints.MULTICAST_LISTENER_PORT);
								   multsocket.send(ipPacket);
								  } finally {
								   multsocket.close();								
								  }
									Thread.sleep(500);
									
									
									
							} catch (Exception e) {
								// Any failure, including in encoding or sleep, stops the remaining
								// sends.
								break;
							}
							 
							    cnt++;
								 
								 
						 }
			              
					}
				});
		    
		    

		    

		}
		
}
