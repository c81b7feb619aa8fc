package com.jalbebex.gallery.component;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbebex.gallery.R;

/**
 * Only shows the container layout; any content is expected to be added to it as a fragment.
 */
public class NormalVideoCropActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
    }
}
