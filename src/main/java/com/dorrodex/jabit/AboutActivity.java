package com.dorrodex.jabit;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Works only after setSupportActionBar above, because until then the support action bar is
        // null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView license = (TextView) findViewById(R.id.license_info);
        String text = DisplayUtils.readAssetText(this,"Copyright.html");

        // FROM_HTML_MODE_LEGACY exists only from API 24 (N), so older devices use the deprecated
        // one-argument overload instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            license.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY, null, null));
        } else {
            //noinspection deprecation
            license.setText(Html.fromHtml(text));
        }
        // Without a LinkMovementMethod the anchor spans from the HTML are drawn but do not respond
        // to taps.
        license.setMovementMethod(LinkMovementMethod.getInstance());

        App.getInstance().getTracker().logItemView("", "overview", "about");
    }

    /**
     * The View parameter is unused; the signature fits a layout onClick handler, and showTerms
     * follows the same pattern.
     */
    public void showPolicy(View view){
        Intent i = new Intent(this, DocumentActivity.class);
        i.putExtra("title", getString(R.string.eula_policy));
        i.putExtra("file", "PrivacyPolicy.html");
        i.putExtra("allow_links", true);
        startActivity(i);
        App.getInstance().getTracker().logItemView("", "privacy", "about");
    }

    public void showTerms(View view){
        Intent i = new Intent(this, DocumentActivity.class);
        i.putExtra("title", getString(R.string.eula_terms));
        i.putExtra("file", "Terms.html");
        i.putExtra("allow_links", true);
        startActivity(i);
        App.getInstance().getTracker().logItemView("", "terms", "about");
    }
}
