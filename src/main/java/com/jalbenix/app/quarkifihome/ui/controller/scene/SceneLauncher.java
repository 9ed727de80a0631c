/*
 * Runs a saved scene after the user confirms it in a dialog, sending each member device's stored
 * state and showing per-row progress in a SceneProgressView. A final pass pushes non-excluded
 * switches found in the device store through cloud sync jobs. At home, a switch whose scene state
 * differs from its current state also gets a delayed direct CoAP request, started from that job's
 * synchStarted callback. IR blaster members are expanded into ordered entries and run one after
 * another, through local IR dispatch at home or through cloud sync jobs away from home. Results
 * reach the shared progressView through done: -2 is registered when a row starts, 0 means success
 * and -1 failure.
 */
package com.jalbenix.app.quarkifihome.ui.controller.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.activity.SceneProgressView;
import com.jalbenix.app.quarkifihome.service.cloudsvc.DeviceSynchSetJob;
import com.jalbenix.app.quarkifihome.service.cloudsvc.SynchJobListener;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.gateway.DeviceGateway;
import com.jalbenix.app.quarkifihome.service.model.Device;
import com.jalbenix.app.quarkifihome.service.model.DeviceStore;
import com.jalbenix.app.quarkifihome.service.model.SynchReport;
import com.jalbenix.app.quarkifihome.service.notification.DeviceStoreListener;
import com.jalbenix.app.quarkifihome.service.notification.WifiStateNotifier;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.IREntry;
import com.jalbenix.app.quarkifihome.ui.model.roomlight.SceneFragment;
import com.jalbenix.app.quarkifihome.util.ActionExecutor;
import com.jalbenix.app.quarkifihome.util.DataControl;
import com.jalbenix.app.quarkifihome.util.DeviceCallable;
import com.jalbenix.app.quarkifihome.util.IRDispatcher;
import com.jalbenix.app.quarkifihome.util.IRJSONHelper;
import com.jalbenix.app.quarkifihome.util.PrefHandler;
import com.jalbenix.app.quarkifihome.util.WLANReport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.californium.core.CoapClient;
import org.eclipse.californium.core.CoapResponse;
import org.eclipse.californium.core.coap.MediaTypeRegistry;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the activity, used for dialogs, toasts and the fragment manager, and the gateway, used for
 * scene and device storage. One instance can run many scenes, and each confirmation replaces
 * progressView and fragments.
 */
public class SceneLauncher  {

	private DeviceGateway gateway; 
	private Activity activity;
	/**
	 * Replaced on every confirmed trigger. done always writes into whichever view is current, so
	 * late results from an earlier run land in the newest view.
	 */
	private SceneProgressView progressView;
	/**
	 * Rows for the progress view, rebuilt on each confirmation. A switch seen by both the local
	 * pass and the switch pass appears here once.
	 */
	List<SceneFragment> fragments;
	
	/**
	 * Static, so all instances share it. SceneActionTask compares it with the value it captured at
	 * construction to drop actions that belong to an older trigger.
	 */
	private static long triggerCount=0;
	
	public SceneLauncher(Activity activity,DeviceGateway gateway){
		new Handler();
		this.activity =activity;
		this.gateway = gateway;
	}
	 
	/**
	 * Records the final status for one progress row. The id is a device id for switches, or
	 * deviceId.key_order.value for IR entries. It is called from AsyncTask threads, executor
	 * threads and the UI thread.
	 */
	public void done(String id,int status){
		progressView.addRef(id,status);
	}
	
	/**
	 * Direct CoAP push of one switch's scene state. It runs on AsyncTask.THREAD_POOL_EXECUTOR once
	 * the matching cloud sync job starts. It snapshots the change counter and the trigger count
	 * when built, so it can later tell whether it is stale.
	 */
	private class SceneActionTask  extends AsyncTask<Void, Void , Long> {
		
		 Device device;
		 String stateJson;
		 long changeCounter;
		 long triggerStamp;
		 
		 public SceneActionTask(Device device){
			 this.device = device;
			 // This counter was copied from the stored device in triggerScene, so a WLANReport
			 // value above it means the device has changed since then.
			 this.changeCounter = device.getDeviceChangeCounter();
			stateJson = device.getDeviceStateR();
			triggerStamp = triggerCount;
			Log.e("Scenariotask", " SWitch constructor  task triggered for "+stateJson);
		 }

		@Override
		protected Long doInBackground(Void... arg0) {
			 try{
				
				// The 3.5 s wait lets a newer trigger, or a device change reported meanwhile, be
				// seen by the staleness check below.
				Thread.sleep(3500);
				// a newer scene trigger or a newer device change makes this action obsolete
				if(triggerStamp < triggerCount || (WLANReport.getInstance().getMap().get(device.getDeviceId()) !=null  && WLANReport.getInstance().getMap().get(device.getDeviceId()) > changeCounter) ){
					Log.e("Scenariotask", " Aborting as action already in place..");
					 // An aborted action still reports 0, so its row does not show as failed.
					 done(device.getDeviceId(),0 );
					return (long) 0;
				}
				
				// The CoAP body is the scene's stateR JSON, encoded with the key from DataControl
				// and sent as text/plain.
				String updatedStateJson = DataControl.encode(stateJson,DataControl.retrieveCorrectKey());
				Log.e("Scenariotask", " Attempting to trigger switch action");
				String uri= "coap://" + device.getHostName()+":5683/v1/f/" + "setSwitch";
				// Allows up to 5 retries after the first attempt.
				this.sendCoapRequest(uri, updatedStateJson,5);
				 Log.e("SceneActionTask", " Waiting for sleep....");
				
			 }catch(Exception e){
				 Log.e("SceneActionTask", " Failed to set switch action"+e.getMessage());
			 }
			
			return (long) 0;
		}
		
		/**
		 * Counts retries across the recursive calls for this task, and is reset to 0 only on
		 * success.
		 */
		private int retryCount=0;
		 /**
		  * Posts once. On a null response, which Californium returns when no reply arrives within
		  * the 500 ms timeout, it sleeps 1.5 s and calls itself again. With maxRetries 5, the
		  * check retryCount++ < 5 passes for counts 0 to 4, so there are at most 6 posts and about
		  * 5 × (0.5 + 1.5) s of waiting before the failure toast.
		  */
		 private void sendCoapRequest(final String uri, final String body, final int maxRetries){
	    	   try{
	    		   
	    		   Log.e("Scenariotask", " SWitch start  task triggered for "+stateJson);
		   			CoapClient client = new CoapClient(uri);
					// Non-confirmable messages are not retransmitted by the client, so any retries
					// come only from the recursion below.
					client.useNONs();
					client.setTimeout(500L);
					CoapResponse resp= client.post(body, MediaTypeRegistry.TEXT_PLAIN);
					Log.e("Scenariotask", " push data invoked");
					if(resp == null){
						Log.e("CALL made", "failure..calling again"+retryCount);
						if(retryCount++ <maxRetries){
							try {
								Thread.sleep(1500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							sendCoapRequest(uri,body,maxRetries);
						}else{
							// The Toast must be shown on the UI thread, and the -1 status is
							// reported from there too.
							activity.runOnUiThread(new Runnable(){

								@Override
								public void run() {
									Toast.makeText(activity, "Failed to set Scene . Some Device not reachable!!!", Toast.LENGTH_SHORT).show();
									
									 done(device.getDeviceId(),-1 );
									
								}});
						}
						
					}else{
						Log.e("CALL made", "seccess");
						 done(device.getDeviceId(), 0 );
						retryCount = 0;
					}
				
					return;
	    	   }catch(Exception e){
	    		   done(device.getDeviceId(),-1 );
	    	   }
	       }
		}
	
	  /**
	   * Shows a confirmation dialog. On OK, the scene's members go through up to three passes:
	   * local setup at home, IR cloud dispatch away from home, then a sync for each switch.
	   * Members with isExcludeScene set are skipped in every pass.
	   */
	  public void triggerScene(final String sceneId){
			// The count is raised before the dialog appears. So even a cancelled dialog makes
			// pending tasks from earlier triggers abort.
			triggerCount++;
	    
	     final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, R.style.mdialogStyle);
	     
	     // The scene id is stored under SCENE as soon as the dialog opens, whether or not it is
	     // confirmed.
	     PrefHandler.getInstance().write(activity,"SCENE", sceneId);
		 AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
		 builder.setMessage(R.string.set_scene_confirm)
		        .setTitle(R.string.scene_set);
		 builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   List<Device> devlist = gateway.getSceneStorage().getDevices(sceneId);
		        	   // The new view is created before the empty check. From now on, done calls
		        	   // from earlier runs go into this view.
		        	   progressView =new SceneProgressView();
		      		if(devlist==null || devlist.size()==0){
		      			showNoDeviceToast();
		      			return;
		      		} 
	      
		        	   int count=0;
		        	   // switches handled in the first pass skip their own progress entries in the second
		        	   final List<String> handledSwitchIds = new ArrayList<String>();
		        	   // Local tasks keyed by device id. The map must be filled in the first pass,
		        	   // before the switch pass starts the sync jobs whose synchStarted looks
		        	   // tasks up.
		        	   ConcurrentHashMap<String,SceneActionTask> taskSetMap = new ConcurrentHashMap<String,SceneActionTask>();
		        	   fragments = new ArrayList<SceneFragment>();
		        	   // Local paths run only on the home network; otherwise IR blasters go
		        	   // through cloud sync.
		        	   if(WifiStateNotifier.getInstance().isAtAhome()){
		        	   for(Device dev : devlist){
		        		   if(dev.getDeviceType().contains("SWITCH")){
		        			  
		        			   if(dev.isExcludeScene()){
		        				   continue;
		        			   }
		        			   
			        		 Device iDevice = gateway.getDeviceStorage().getDevice( dev.getDeviceId());
			        		 // a scene member no longer in the device store is skipped
			        		 if(iDevice == null || !iDevice.isConnectionState()){
			        			 continue;
			        		 }
			        		   count++;
			        		   
			        		   SceneFragment frag = new SceneFragment();
			        		   frag.setDeviceId(dev.getDeviceId());
			        		   frag.setDeviceName(iDevice.getDeviceLocation());
			        		   frag.setName(iDevice.getName());
			        		   frag.setType(iDevice.getDeviceType());
			        		   fragments.add(frag);
			        		   // A status of -2 keeps the row pending until done reports 0 or -1.
			        		   progressView.addRef(dev.getDeviceId(),-2);
			        		   handledSwitchIds.add(dev.getDeviceId());
			        		   // The scene's Device copy receives the live host name, name and
			        		   // change counter, so SceneActionTask can address the switch and
			        		   // detect later changes.
			        		   dev.setHostName(iDevice.getHostName());
			        		   dev.setName(iDevice.getName());
			        		   dev.setDeviceChangeCounter(iDevice.getDeviceChangeCounter());
				        	   // A task is made only when some key differs between the scene state
				        	   // and the current state. Otherwise the cloud sync alone handles the
				        	   // switch.
				        	   if(isStateChanged(dev.getDeviceStateR(),iDevice.getDeviceStateR())){
					        			 SceneActionTask task = new SceneActionTask(dev);
					        		
					        				taskSetMap.put(dev.getDeviceId(),task);
						        		
			        		   }
				        	   
				        	   Log.e("scene", "triggering on wlan");
			        		  
		        		   }else if(dev.getDeviceType().contains("IRBLAST")){
		        			   if(dev.isExcludeScene()){
		        				   continue;
		        			   }
		        			   Device iDevice = gateway.getDeviceStorage().getDevice( dev.getDeviceId());
		        			   try{
		        			   List<IREntry> entries  = new ArrayList<IREntry>();
		        			   // Entries come back sorted by order. Timer entries are parsed
		        			   // first, so they lead among equal orders.
		        			   buildEntries(entries, dev.getDeviceId(), dev);
		        			  
		        			   SceneFragment frag =null;
		        			   
		        			   for(IREntry ent : entries){
		        				   count++;
		        				   frag = new SceneFragment();
		        				   String key=ent.getKey();
		        				   String value=ent.getValue();
		        				   key= ent.getKey()+"_"+ent.getOrder();
		        					 // Row ids take the form deviceId.key_order.value, the same
		        					 // form that dispatchEntry and runIrEntry pass to addRef and
		        					 // done. Example: device d, key tv, order 2 and value on give
		        					 // d.tv_2.on.
		        					 frag.setDeviceId(dev.getDeviceId()+"."+key+"."+value);
				        		   frag.setDeviceName(iDevice.getName());
				        		   frag.setName(key+"-"+value);
				        		   frag.setType(key);
				        		   fragments.add(frag);
		        			   }
		        			   
		        			  
		        			   if(entries.size()>0){
		        				   // Only the first entry is started here; each entry schedules
		        				   // the next one when it finishes.
		        				   dispatchEntry(0,entries,dev);
		        			   }
		        			   }catch(Exception e){
		        				   Log.e("SceneLightsMgr", "invalid device state"+e.getMessage());
		        				   // This return leaves the whole click handler, so no switch sync
		        				   // runs and no progress view is shown.
		        				   return;
		        			   }
			        		  
		        		   }
		        	   }
		        	   
		        	   
		           }else{
		        	   
		        	   Log.e("scene", "triggering on cloud for IR ");
		        	   for(Device dev : devlist){
		        		   if(dev.isExcludeScene()){
		        			   continue;
		        		   }
		        		   if(dev.getDeviceType().contains("SWITCH") || dev.getDeviceType().contains("IRBLAST")){
		        			   if(dev.getDeviceType().contains("IRBLAST")){
		        				   try{
		        					   Device iDevice = gateway.getDeviceStorage().getDevice( dev.getDeviceId());
			        			   List<IREntry> entries  = new ArrayList<IREntry>();
			        			   buildEntries(entries, dev.getDeviceId(), dev);
				        		   
				        		   SceneFragment frag =null;
				        		   
				        		   for(IREntry ent : entries){
				        			   count++;
				        			   frag = new SceneFragment();
				        			   String key=ent.getKey();
				        			   String value=ent.getValue();
				        			   key= ent.getKey()+"_"+ent.getOrder();
				        			   frag.setDeviceId(dev.getDeviceId()+"."+key+"."+value);
						        		   frag.setDeviceName(iDevice.getName());
						        		   frag.setName(key+"-"+value);
						        		   frag.setType(key);
						        		   fragments.add(frag);
				        		   }
				        		   
				        		  
				        		   if(entries.size()>0){
				        			   // Away from home, the same entries are run through cloud
				        			   // sync jobs instead of local IR dispatch.
				        			   runIrEntry(0,entries,dev);
				        		   }
		        				   }catch(Exception e){
		        					   Log.e("SceneLightsMgr", "invalid device state"+e.getMessage());
		        					   return;
		        				   }
		        		   }
		        	   }
		           }
		        	   }
		        	   
		        	   
		        	   Log.e("scene", "triggering on cloud for switches");
		        	   
				        	   // This pass runs in both cases. At home, its sync job also starts
				        	   // any local task made in the first pass.
				        	   for(Device dev : devlist){
				        		   if(dev.isExcludeScene()){
				        			   continue;
				        		   }
				        		   if(dev.getDeviceType().contains("SWITCH")){
				        			   if(dev.getDeviceType().contains("SWITCH")){
				        			   count++;
				        			   Device iDevice = gateway.getDeviceStorage().getDevice( dev.getDeviceId());
				        			   if(iDevice == null){
				        				   continue;
				        			   }
				        			   SceneFragment frag = new SceneFragment();
				        			   frag.setDeviceId(iDevice.getDeviceId());
			        				   frag.setDeviceName(iDevice.getDeviceLocation());
			        				   frag.setName(iDevice.getName());
			        				   frag.setType(iDevice.getDeviceType());
			        				   // A switch that already has a row from the first pass keeps
			        				   // that single row.
			        				   if(!handledSwitchIds.contains(dev.getDeviceId())){
			        					   fragments.add(frag);
			        				   }
			        				   	// The sync body is the current stored state with every
			        				   	// scene key copied over it. Example: stored
			        				   	// {"a":"0","b":"1"} and scene {"a":"1"} give
			        				   	// {"a":"1","b":"1"}. A parse failure sends {} instead.
			        				   	String json=null;
		                                  try{
		                                     JSONObject jobj = new JSONObject(iDevice.getDeviceState());
		                                     JSONObject jobj1 = new JSONObject(dev.getDeviceStateR());
		                                     Iterator<String> keys =  jobj1.keys();
		                                     while(keys.hasNext()){
		                                    	 String key = keys.next();
		                                    		 jobj.put(key,jobj1.getString(key));
		                                     }
		                                    
		                                      json =jobj.toString();
		                                         }catch(JSONException e){
		                                              Log.e("JSON error", e.getMessage());
		                                              json="{}";
		                                         }
		                                  if(!handledSwitchIds.contains(dev.getDeviceId())){
		                                	    progressView.addRef(iDevice.getDeviceId(),-2);
				        				   
		                                  }
								   String deviceId = dev.getDeviceId();
								   // The watcher compares later change counters with the one read
								   // now, so any increase for this device counts as the change.
								   DeviceChangeWatcher watcher = new DeviceChangeWatcher(dev.getDeviceId(), iDevice.getDeviceChangeCounter());
								   DeviceStore.getInstance().addListener(watcher);
								   
								   final String doneId = dev.getDeviceId();							   
				        			   ActionExecutor.execute(new DeviceSynchSetJob(iDevice,json,new SynchJobListener(){
										
										@Override
										public void synchStarted() {
											// Only here, and only while still at home, does the
											// local CoAP task start, running alongside the cloud
											// job.
											SceneActionTask task = taskSetMap.get(deviceId);
											if(task !=null && WifiStateNotifier.getInstance().isAtAhome()){
											task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
											}
											
										}
	
										@Override
										public void synchCompleted(SynchReport arg0) {
											
											int waitCounter = 0;
											
											// Polls at most 50 times, 150 ms apart, so a change
											// has about 7.5 s to show up after the sync completes.
											while(!watcher.isChanged() && waitCounter++ < 50){
												  try{
						                                  Thread.sleep(150);
						                          } catch(Exception e){}
											}
											// The watcher is unregistered on completion whether or
											// not it saw a change.
											DeviceStore.getInstance().removeListener(watcher);
											// A seen change reports 0. With no change and no started
											// local task, this reports -1. If a local task started, the
											// result is left to that task's own done call.
											if(watcher.isChanged()){
												done(doneId,0);
											}else{
												SceneActionTask task = taskSetMap.get(deviceId);
												if(task ==null || task.getStatus()==AsyncTask.Status.PENDING){
													
													done(doneId,-1);
													return;
												}
											}
										}}));
		        		   }
			        	   }
				        }
		        	   
		        	   // With nothing counted, only the toast is shown. Otherwise the collected
		        	   // rows are handed to the view and the view is shown.
		        	   if(count==0){
		        		   showNoDeviceToast();
		        	   }else{
		        		   FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
		        		   progressView.addToList(fragments);
		        		   try{
		        		   // show can throw once the activity's state has been saved. The
		        		   // exception is ignored, and the scene keeps running without the view.
		        		   progressView.show(fm,"SceneProgress");
		        		   }catch(RuntimeException  e){
		        			   
		        		   }
		        		   
		        	   }
		           }
		       });
		        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		               // User cancelled the dialog
		           }
		       });

		        AlertDialog dialog = builder.create();	
				dialog.show();	
			}

	

	    
	    /**
	     * Returns true as soon as one key of the device's current state has a non-null scene value
	     * that differs, ignoring case. Keys absent from the scene are ignored, and a parse error
	     * counts as no change. Example: device {"a":"on","b":"off"} with scene {"a":"ON"} gives
	     * false; scene {"b":"on"} gives true.
	     */
	    private boolean isStateChanged(String sceneStateJson, String deviceStateJson) {
	    	try{
			   JSONObject jsonoldState = new JSONObject(deviceStateJson);
			   JSONObject jsonNewState = new JSONObject(sceneStateJson);
			   
			  Iterator<String> it= jsonoldState.keys();
			  while(it.hasNext()){
				  String key = it.next();
					  if(!jsonNewState.isNull(key) && !jsonNewState.getString(key).equalsIgnoreCase(jsonoldState.getString(key))){
						  return true;
					  }
		      }

		
		
		}catch(JSONException e){
			
			Log.e("JSON error scene", e.getMessage());
			 
		}
			  return false;
	}
	    
		    /**
		     * DeviceStore listener for one device, read by the polling loop in synchCompleted. The
		     * other callbacks do nothing.
		     */
		    private class DeviceChangeWatcher implements DeviceStoreListener{
		    	
		    	private long counter;
		    	private String deviceId;
		    	boolean changed = false;
		    	
		    	DeviceChangeWatcher(String deviceId, long counter){
		    		this.deviceId = deviceId;
		    		this.counter = counter;
		    	}
		    	
		    	public boolean isChanged(){
		    		return changed;
		    	}
		    	
		    	@Override
		    	public void deviceStateChanged(Device dev, String state, String stateR) {
		    		// Only an event for this device with a counter above the captured one sets the
		    		// flag; the flag is never cleared.
		    		if(deviceId.equals(dev.getDeviceId()) && counter < dev.getDeviceChangeCounter()){
		    			changed = true;
		    		}
		    	}

		    	@Override
		    	public void deviceAdded(Device device) {

		    	}

		    	@Override
		    	public void deviceDeleted(Device device) {

		    	}

		    	@Override
		    	public void deviceDisconnected(Device device) {
		    	 
		    	}

		    	@Override
		    	public void deviceDetailsChanged(Device device) {

		    	}

		    	@Override
		    	public void deviceConnected(Device device) {
		    	  
		    	}

		    	@Override
		    	public void fireDeviceReady(Device device) {

		    	}
		    }
	    
	    /**
	     * Cloud runner for the IR entry at index, used away from home. A tmr entry waits its value
	     * in seconds on the executor. Any other entry writes its key and value into the stored
	     * device's state and pushes that state with a sync job. The chain goes on by calling this
	     * method with index + 1, and an exception anywhere ends the remaining entries.
	     */
	    private void runIrEntry(final int index, final List<IREntry> irEntry,final Device device)throws Exception{
	    	final IREntry entry = irEntry.get(index);
	    	
	    
	    		if(entry.getKey().equals("tmr")){
	    			 ActionExecutor.execute(new Runnable(){

						@Override
						public void run() {
						int tmrwait;
						try{
					   
						   progressView.addRef(device.getDeviceId()+"."+entry.getKey()+"_"+entry.getOrder()+"."+entry.getValue(),-2);
		    			tmrwait = Integer.parseInt(entry.getValue())*1000;
							Thread.sleep(tmrwait);
							 done(device.getDeviceId()+"."+entry.getKey()+"_"+entry.getOrder()+"."+entry.getValue(),0);
							if(index+1 >=irEntry.size()){
								return;
							}
						}catch(InterruptedException e){
							 return;
						}
						try{
							 Thread.sleep(tmrwait);
							runIrEntry(index+1,irEntry,device);
						}catch(Exception e){
	    			   
						}
						}
						
						
					});
	    			   
	    		   }else{
	        	   progressView.addRef(device.getDeviceId()+"."+entry.getKey()+"_"+entry.getOrder()+"."+entry.getValue(),-2);
	        	   final String value = entry.getValue();
	        	   final String waitTime=entry.getWaitTime();
	        	   Device device1 = gateway.getDeviceStorage().getDevice(device.getDeviceId());
	        	   
	        	   String json =device1.getDeviceState();
	        	   JSONObject jobj = new JSONObject(json);
	        	   // trig names the key this push is for. Example: key tv and value on add
	        	   // "tv":"on" and "trig":"tv".
	        	   jobj.put(entry.getKey(), value);
	        	   jobj.put("trig", entry.getKey());
		          device1.setDeviceState(jobj.toString());
	        	   String jobResult = device.getName()+"-"+entry.getKey()+" done.. ";	        	   
	        		   ActionExecutor.execute(new DeviceSynchSetJob(device1, new SynchJobListener(){

						@Override
						public void synchStarted() {
						}

						@Override
						public void synchCompleted(SynchReport synch) {
							// The entry reports 0 whatever the sync report contains.
							done(device1.getDeviceId()+"."+entry.getKey()+"_"+entry.getOrder()+"."+entry.getValue(),0);
		        		   try{
		        			   if(index+1 >=irEntry.size()){
		        				   return;
		        			   }
		        			   // waitTime is in seconds and comes from the second dash-separated
		        			   // part of the entry.
		        			   Thread.sleep(Integer.parseInt(waitTime)*1000);
		        			   
		        			   runIrEntry(index+1,irEntry,device);
		        			   
		        		   }catch(Exception e){
		        		   }
							
						}
	        		   
	        	   }));
	    		   }
	    		 
	    }
	    
	    /**
	     * Splits a scene value on * into tokens, each read as value-waitTime-order. Example: key
	     * fan with "on-2-1*off-0-3" gives (on, 2 s, order 1) and (off, 0 s, order 3). An empty
	     * value adds nothing. StringTokenizer skips empty pieces, so in "on--1" the 1 becomes the
	     * wait time.
	     */
	    private void parseEntries(List<IREntry> irEntries, String key, String value){
	    	StringTokenizer tok = new StringTokenizer(value,"*");

	    	while(tok.hasMoreTokens()){
	    		String token = tok.nextToken();
	    		
	    		IREntry ent = new IREntry();
	    		ent.setKey(key);
	    		StringTokenizer innertok = new StringTokenizer(token, "-");
	    		if(innertok.hasMoreTokens()){
	    			ent.setValue(innertok.nextToken());
	    		}
	    		if(innertok.hasMoreTokens()){
	    			ent.setWaitTime(innertok.nextToken());
	    		}
	    		if(innertok.hasMoreTokens()){
	    			ent.setOrder(innertok.nextToken());
	    		}
	    		// An order of "-1" is replaced by the number of entries already in the list.
	    		if(ent.getOrder().equals("-1")){
	    			ent.setOrder(""+irEntries.size());
	    		}
	    		irEntries.add(ent);
	    		
	    	}
	    }
	    
	    private void showNoDeviceToast(){
	    	 Toast.makeText(activity, "No device configured or not online for this Scene!!!", Toast.LENGTH_SHORT).show();
	    	 return;
	    }
	    
	    /**
	     * Builds the sorted entry list for an IR blaster. The scene copy's deviceInfo keys name
	     * the commands, and its stateR holds the value string for each. The tmr key is parsed
	     * first, then each info key; a missing scene value yields no entries. A missing stored
	     * device or bad JSON throws, and callers catch the exception.
	     */
	    private void buildEntries(List<IREntry> irEntries,String deviceId,Device scenDevice)throws JSONException{
	    	
	    	Device device =StorageHandler.getInstance().getDeviceStorage().getDevice(deviceId);
	    	
	    	JSONObject stateR = new JSONObject(device.getDeviceStateR());
	    	
	    	JSONObject infoObj = new JSONObject(scenDevice.getDeviceInfo());
	    	
	    	JSONObject sceneStatetObj = new JSONObject(scenDevice.getDeviceStateR());
	    	
	    	Iterator<String> keys= infoObj.keys();
	    	
	    	if(!sceneStatetObj.isNull("tmr")){
	    		parseEntries(irEntries, "tmr", sceneStatetObj.getString("tmr"));
	    	}
	    	
	    	
	    	while(keys.hasNext()){
	    		String key = keys.next();
	    		
	    		String value = (sceneStatetObj.isNull(key)?"":sceneStatetObj.getString(key));
	    		
	    		parseEntries(irEntries, key, value);
	    	}
	    	
	    	// Sorts by the numeric order. Collections.sort is stable, so equal orders keep parse
	    	// order. A non-numeric order throws NumberFormatException to the caller.
	    	Collections.sort(irEntries, new Comparator<IREntry>() {
				@Override
				public int compare(IREntry lhs, IREntry rhs) {
					int lfirst   = Integer.parseInt(lhs.getOrder());
					int rfirst   = Integer.parseInt(rhs.getOrder());
					
					return Integer.compare(lfirst, rfirst);
				}
			});
	    	
	    	
	    }
	    
	    /**
	     * Local runner for the IR entry at index, used at home. tmr entries wait, ac entries go to
	     * IRDispatcher.launchAC, trig entries do nothing, and other keys become an IR pattern sent
	     * with IRDispatcher.launch. After reporting, a non-final entry waits its waitTime in
	     * seconds and calls this method with index + 1.
	     */
	    private void dispatchEntry(final int index, final List<IREntry> irEntry,final Device device)throws Exception{
	    	
	    	final IREntry entry = irEntry.get(index);
	    	
	    	if(entry.getKey().equals("tmr")){
	    		   ActionExecutor.execute(new Runnable(){

					@Override
					public void run() {
					int tmrwait;
					try{
				   
					   progressView.addRef(device.getDeviceId()+"."+entry.getKey()+"_"+entry.getOrder()+"."+entry.getValue(),-2);
	    			tmrwait = Integer.parseInt(entry.getValue())*1000;
						Thread.sleep(tmrwait);
						 done(device.getDeviceId()+"."+entry.getKey()+"_"+entry.getOrder()+"."+entry.getValue(),0);
						if(index+1 >=irEntry.size()){
							return;
						}
					}catch(InterruptedException e){
						 return;
					}
					try{
						 Thread.sleep(tmrwait);
						dispatchEntry(index+1,irEntry,device);
					}catch(Exception e){
    			   
					}
					}
					
					
				});
    			   
    		   }else if(entry.getKey().equals("ac")){
    			final String value= entry.getValue();
    			
    			
    	       final String waitTime=entry.getWaitTime();
    	       final String keyOrder = entry.getKey()+"_"+entry.getOrder();
    	       String ac_cmd= "";
    	       
    	            boolean state=false;
    	           
    	              // The state is true when the value contains true anywhere. The command is
    	              // the second colon-separated part. Example: x:y gives the command y, and a
    	              // value without a colon leaves the command empty.
    	              if(value.contains("true")){
    	            	  state=true;
    	              }else{
    	            	  state=false;
    	              }
    	             StringTokenizer valtok = new StringTokenizer(value,":");
    	             if(valtok.hasMoreTokens()){
    	            	valtok.nextToken();
    	            	
    	            	if(valtok.hasMoreTokens()){
    	            		ac_cmd= valtok.nextToken();
    	            	}
    	             }
    	                       progressView.addRef(device.getDeviceId()+"."+entry.getKey()+"_"+entry.getOrder()+"."+value,-2);
    	                       IRDispatcher.getInstance().launchAC(activity, null, ac_cmd, state, 21, device.getDeviceId(), new DeviceCallable(){
    							@Override
    							public void finish(String status) {
    								int success=0;
    								// Only the status Not reachable, in any letter case, counts as
    								// failure; any other status reports 0.
    								if(status.equalsIgnoreCase("Not reachable")){
    									success=-1;
    								}
    								 done(device.getDeviceId()+"."+keyOrder+"."+value,success);
    								 // "Not reachable" comes on the UI thread, so the wait runs on the executor.
    								 ActionExecutor.execute(new Runnable(){
    								 @Override
    								 public void run() {
    				        		   try{
	    				        		   if(index+1 >=irEntry.size()){
	    				    				   return;
	    				    			   }
    				        		   Thread.sleep(Integer.parseInt(waitTime)*1000);
    				                   dispatchEntry(index+1,irEntry,device);
    				        		   }catch(Exception e){
    				        		   }
    								 }
    								 });
    								
    							}
    	    	                       
    	                       } ,true);
                      
                  
    			   
    		   }else if(entry.getKey().equals("trig")){
    			
    			
    			   
    		   }else{
	    	   // The info entry for this key and the scene value are turned into an IR pattern.
	    	   // Any failure leaves the empty array.
	    	   int[] irVal= new int[0];
	        	   final String value = entry.getValue();
	        	   final String waitTime=entry.getWaitTime();
	        	   Device device1 = StorageHandler.getInstance().getDeviceStorage().getDevice(device.getDeviceId());
	        	   JSONObject infoObj = new JSONObject(device1.getDeviceInfo());
	        	   try{
	        	    irVal =IRJSONHelper.getJSONCommand(activity, infoObj.getString(entry.getKey()), value);
	        	   }catch(Exception e){
	        		   
	        	   }
	        	   // With no pattern, the entry sends nothing and registers no progress status,
	        	   // but the chain still moves on after its waitTime.
	        	   if(irVal==null || irVal.length==0){
	        		    if(index+1 >=irEntry.size()){
	        			   return;
    			   }
	        		    ActionExecutor.execute(new Runnable(){
	        		    	@Override
	        		    	public void run() {
	        		    try{
	        		    	   Thread.sleep(Integer.parseInt(waitTime)*1000);	  
	      				   dispatchEntry(index+1,irEntry,device);
	        		    }catch(Exception e){
	        		    	
	        		    }
	        		    	}
	        		    });
	        		   return;
	        	   }
	        	   progressView.addRef(device.getDeviceId()+"."+entry.getKey()+"_"+entry.getOrder()+"."+value,-2);
	        	   IRDispatcher.getInstance().launch(activity, null, irVal, new int[0], new int[0], device.getDeviceId() ,entry.getKey(),value,new DeviceCallable(){
						@Override
						public void finish(String status) {
							int success=0;
							if(status.equalsIgnoreCase("Not reachable")){
								success=-1;
							}
							done(device.getDeviceId()+"."+entry.getKey()+"_"+entry.getOrder()+"."+value,success);
							// "Not reachable" comes on the UI thread, so the wait runs on the executor.
							ActionExecutor.execute(new Runnable(){
							@Override
							public void run() {
		        		   try{
		        			   if(index+1 >=irEntry.size()){
		        				   return;
		        			   }
		        			   Thread.sleep(Integer.parseInt(waitTime)*1000);
		        			   
		        			   dispatchEntry(index+1,irEntry,device);
		        			   
		        		   }catch(Exception e){
		        		   }
							}
							});
							
						}
						
	        		   
	        	   });
    		   }
	    	
	    
	    }

	   
	   
}
