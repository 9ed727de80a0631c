package com.jalbenix.app.quarkifihome.ui.view.roomlight;

/**
 * The view of one switch output or dimmer on a scene page. SceneLightsManager keeps these by
 * "deviceId.switchId", as RoomLightsManager keeps SwitchView for the room pages. The scene rows
 * themselves are bound by ScenePanelExpandableListAdapter, so nothing is asked of this class yet.
 */
public class SwitchSceneView {
}
