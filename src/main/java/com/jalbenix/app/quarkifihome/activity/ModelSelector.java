package com.jalbenix.app.quarkifihome.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

/**
 * A screen listing IR model presets of one kind, as in ACSelector and TVSelector: each preset is a
 * radio button whose click calls the subclass's selected(View), which stores the pick in
 * IRBlastConfHolder and closes the screen.
 */
public abstract class ModelSelector extends AppCompatActivity {

    private final int layout;

    protected ModelSelector(int layout) {
        this.layout = layout;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
