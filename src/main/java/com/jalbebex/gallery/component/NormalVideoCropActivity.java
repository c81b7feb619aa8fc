package com.jalbebex.gallery.component;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbebex.gallery.R;

/**
 * Shows NormalVideoCropFragment in the container layout for the MediaItem handed in under the
 * "media_item" extra.
 */
public class NormalVideoCropActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container,
                    NormalVideoCropFragment.newInstance(getIntent().getParcelableExtra("media_item"))).commit();
        }
    }
}
