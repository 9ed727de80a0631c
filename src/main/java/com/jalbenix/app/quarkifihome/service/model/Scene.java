/*
 * Room entity stored in the SceneInfo table and keyed by sceneId. It holds a display name, an
 * optional drawable resource name and a sync state. A new scene starts as CLOUD_SYNCH, one of the
 * two state values the class defines along with LOCAL. getDrawableImg turns a scene into a
 * drawable resource id for display.
 */
package com.jalbenix.app.quarkifihome.service.model;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.jalbenix.app.quarkifihome.R;

import java.io.Serializable;

@Entity(tableName = "SceneInfo")
public class Scene implements Serializable {

    public static final int LOCAL = 0;
    public static final int CLOUD_SYNCH = 1;

    @PrimaryKey
    @NonNull
    private String sceneId;
    private String scene;
    private String drawableImg;
    private int synchState = CLOUD_SYNCH;

    @Ignore
    public Scene(String sceneId, String scene) {
        this.sceneId = sceneId;
        this.scene = scene;
    }

    /**
     * With no stored name, the icon is chosen by case-sensitive substring tests on sceneId in the
     * order Home, Away, Movie, Night, falling back to the home icon. For example, an id containing
     * both Away and Night gets the away icon. A stored name is looked up with
     * Resources.getIdentifier in the app package, which returns 0 when no drawable has that name.
     */
    public int getDrawableImg(Activity activity) {

        if(this.drawableImg == null) {
            if (sceneId.contains(ServiceEndpoints.HOME)) {
                return R.drawable.home_icon;
            } else if (sceneId.contains(ServiceEndpoints.AWAY)) {
                return R.drawable.home_leave_icon;
            } else if (sceneId.contains(ServiceEndpoints.MOVIE)) {
                return R.drawable.movie_icon;
            } else if (sceneId.contains(ServiceEndpoints.NIGHT)) {
                return R.drawable.night_scene;
            } else {
                return R.drawable.home_icon;
            }
        }
        return activity.getResources().getIdentifier(drawableImg,
                "drawable",  "com.jalbenix.app.quarkifihome");
    }

    public String getScene() {
        return scene;
    }

    public String getSceneId() {
        return sceneId;
    }

    public int getSynchState() {
        return synchState;
    }

    public void setDrawableImg(String drawableImg) {
        this.drawableImg = drawableImg;
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    public void setSceneId(String sceneId) {
        this.sceneId = sceneId;
    }

    public void setSynchState(int synchState) {
        this.synchState = synchState;
    }
    public Scene(){

    }

    public String getDrawableImg() {
        return drawableImg;
    }

    public static int getCloudSynch() {
        return CLOUD_SYNCH;
    }

    public static int getLOCAL() {
        return LOCAL;
    }
}
