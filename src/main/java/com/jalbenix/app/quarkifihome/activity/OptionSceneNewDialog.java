/*
 * Builds the dialog for creating a new scene: the user cycles through a fixed set of scene icons
 * with previous and next arrows and types a scene name. On OK, the name goes through a chain of
 * validators. A valid name produces a Scene that is stored through StorageHandler's scene storage,
 * and the SceneConfig activity is then opened with that scene's id. selectedIndex is state shared
 * by the two arrow listeners, which move it, and the OK handler, which reads it to pick the stored
 * icon name. The controller, if one was set through setController, is refreshed last.
 */
package com.jalbenix.app.quarkifihome.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.jalbenix.app.quarkifihome.R;
import com.jalbenix.app.quarkifihome.service.dao.controller.StorageHandler;
import com.jalbenix.app.quarkifihome.service.model.Scene;
import com.jalbenix.app.quarkifihome.ui.validation.ValidateInputs;
import com.jalbenix.app.quarkifihome.ui.validation.validators.EmptyTextValidator;
import com.jalbenix.app.quarkifihome.ui.validation.validators.TextFormatValidator;
import com.jalbenix.app.quarkifihome.ui.validation.validators.TextMaxLengthValidator;
import com.jalbenix.app.quarkifihome.ui.validation.validators.TextMinLengthValidator;

public class OptionSceneNewDialog extends DialogFragment
{
	/**
	 * Index into sceneDrawables of the icon on screen. It starts at 0, so the first icon is chosen
	 * if the arrows are never pressed, and the arrow listeners keep it inside the array by
	 * wrapping.
	 */
	private int selectedIndex = 0;
	/**
	 * Holds resource entry names rather than numeric ids. The name is what goes into the Scene,
	 * and the arrow listeners turn it back into an id with getIdentifier.
	 */
	private String[] sceneDrawables;
	private Scenarios controller;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		 // The array order is the order the arrows step through, and its length of 7 is the
		 // modulus used when wrapping.
		 sceneDrawables = new String[]
		 {
			 getResources().getResourceEntryName((R.drawable.home_icon)),
			 getResources().getResourceEntryName((R.drawable.home_leave_icon)),			
			 getResources().getResourceEntryName((R.drawable.night_scene)),
			 getResources().getResourceEntryName((R.drawable.movie_icon)),
			 getResources().getResourceEntryName((R.drawable.scene_one)),	
			 getResources().getResourceEntryName((R.drawable.scene_two)),	
			 getResources().getResourceEntryName((R.drawable.scene_three))
		 };
		AlertDialog.Builder builder = null;
		Context context = new ContextThemeWrapper(getActivity(),R.style.mdialogStyle);
	    builder = new AlertDialog.Builder(context);
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    final View v=inflater.inflate(R.layout.scene_add, null);
	    View titleView=inflater.inflate(R.layout.activity_sceneadd_title, null);
	    
	    builder.setView(v)
	    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText editSceneName=(EditText)v.findViewById(R.id.scenetext);
				
				// If any validator rejects the text, the handler only skips creating the scene.
				// AlertDialog buttons dismiss the dialog after their listener runs, so the user
				// has to reopen it to try again.
				if(!ValidateInputs.validate(editSceneName)
				.addValidator(new EmptyTextValidator())
				.addValidator(new TextMinLengthValidator(1))
				.addValidator(new TextMaxLengthValidator(20))
				.addValidator(new TextFormatValidator())
				.isValid()){
					Toast.makeText(getActivity(), "Scene creation failed. Special characters not allowed in scene name", Toast.LENGTH_LONG).show();
					return;
				}
				

				Scene scene = new Scene();
				scene.setSynchState(0);
				if(selectedIndex >= 0 && selectedIndex < sceneDrawables.length) 
					scene.setDrawableImg(sceneDrawables[selectedIndex]);
				
				scene.setScene(editSceneName.getText().toString());
				// The typed name doubles as the scene id, so two scenes given the same name are
				// stored under the same key.
				scene.setSceneId(editSceneName.getText().toString());

				// The scene is stored before SceneConfig starts, and that activity receives only
				// the id through the "sceneId" extra.
				StorageHandler.getInstance().getSceneInfoStorage().addScene(scene.getSceneId(), scene);
				
				Intent intent = null;
				// Fragment.getContext exists only from API 23 (M), so older devices build the
				// intent from the host activity.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					intent = new Intent(OptionSceneNewDialog.this.getContext(), SceneConfig.class);
				} else {
					intent = new Intent(getActivity(), SceneConfig.class);
				}
				intent.putExtra("sceneId", scene.getSceneId());
				OptionSceneNewDialog.this.startActivity(intent);
				
				// The controller is optional; without setController, creation still happens but
				// nothing is refreshed.
				if(controller != null)
					controller.refresh();
			}
		})
	    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) 
            {
                   OptionSceneNewDialog.this.getDialog().cancel();
            }
		});
	    builder.setCustomTitle(titleView);
	    getResources();
		final ImageButton imgPrev = (ImageButton) v.findViewById(R.id.imageprev);
		ImageButton imgNext = (ImageButton) v.findViewById(R.id.imagenext);
		
		final ImageView imgScene = (ImageView) v.findViewById(R.id.imagescene);
		
		imgPrev.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Adding the length before the modulo keeps the result non-negative: from 0 with 7
				// names, (0 - 1 + 7) % 7 = 6, which wraps to the last icon.
				selectedIndex = (selectedIndex - 1 + sceneDrawables.length) % sceneDrawables.length;
								
				if(selectedIndex >= 0 && selectedIndex < sceneDrawables.length) {
					// This maps the stored name back to a drawable id in the given package, and
					// getIdentifier returns 0 when the name is not found.
					int resImg = getResources().getIdentifier(sceneDrawables[selectedIndex],"drawable", "com.jalbenix.app.quarkifihome"); 
					imgScene.setImageResource(resImg);
				}
			}
		});
		
		imgNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Stepping forward wraps from the last icon to the first: from 6, (6 + 1) % 7 = 0.
				selectedIndex = Math.abs(selectedIndex + 1) % sceneDrawables.length;
				
				if(selectedIndex >= 0 && selectedIndex < sceneDrawables.length) {
					int resImg = getResources().getIdentifier(sceneDrawables[selectedIndex],"drawable", "com.jalbenix.app.quarkifihome");
					imgScene.setImageResource(resImg);
				}
			}
		});
	    return builder.create();
	}
	
	public void setController(Scenarios controller) {
		this.controller = controller;
	}
}
