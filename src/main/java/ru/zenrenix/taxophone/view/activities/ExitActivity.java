package ru.zenrenix.taxophone.view.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Closes the app: opened with CLEAR_TOP from DialogActivity.openExitScreen, it finishes every
 * activity of the task, itself included.
 */
public class ExitActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate, so this activity shows nothing and only ends the task's activities.
        finishAffinity();
    }
}
