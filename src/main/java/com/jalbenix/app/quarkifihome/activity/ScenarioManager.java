/*
 * Activity subclass with no members of its own, so it adds nothing to AppCompatActivity.
 */
package com.jalbenix.app.quarkifihome.activity;

import androidx.appcompat.app.AppCompatActivity;

public class ScenarioManager extends AppCompatActivity {
}
