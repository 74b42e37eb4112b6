package com.solrefen.offline.henzproduction;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, and the colour is drawn only once the window
        // is flagged to draw system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.about_layout);
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // Without a toolbar this falls back to the theme's action bar, which can be null, so the
        // set-up is skipped then.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView textView = findViewById(R.id.app_version);
        if (textView != null) {
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));
        }

        textView = findViewById(R.id.app_developer);
        if (textView != null) {
            // The bold tags around the name are rendered by fromHtml, and the view is forced
            // visible whatever its layout default is.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>" + "Jordan Sample" + "</b>")));
            textView.setVisibility(View.VISIBLE);
        }

        textView = findViewById(R.id.build_version);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        textView = findViewById(R.id.copyright);
        if (textView != null) {
            textView.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        View view = findViewById(R.id.analytics_notice);
        if (view != null) {
            // Checked once in onCreate, so a change to the analytics setting shows only after the
            // activity is recreated.
            view.setVisibility(AnalyticsUtils.isEnabled() ? View.VISIBLE : View.GONE);
        }
        
        view = findViewById(R.id.about_separator);
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }

        // The branding views and the custom text are hidden unconditionally.
        view = findViewById(R.id.about_andromo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.andromo_logo);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.andromo_banner);
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        textView = findViewById(R.id.custom_text);
        if (textView != null) {
            textView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen instead of navigating to a declared parent; super still runs and
        // its result is returned.
        if (item.getItemId() == android.R.id.home) {  // Up button
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is built but not used.
        new StringBuilder("About ").append(getString(R.string.app_name));
    }

    /**
     * onStart and onStop only delegate to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
