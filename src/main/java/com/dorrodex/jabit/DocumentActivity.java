/*
 * Shows an asset HTML file named by the "file" extra, under the title given in the "title" extra,
 * as styled text in one TextView.
 */
package com.dorrodex.jabit;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

import com.dorrodex.jabitapp.R;
import com.dorrodex.jabitcommon.DisplayUtils;

/**
 * Shows one HTML document from the assets. Links respond only when the caller sets "allow_links",
 * so the agreement screen cannot be left through a link.
 */
public class DocumentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));

        TextView document = (TextView) findViewById(R.id.document_text);
        String text = DisplayUtils.readAssetText(this, intent.getStringExtra("file"));

        // From API 24 the flag form is used; FROM_HTML_MODE_LEGACY keeps the rendering of the
        // older one-argument call, so the text looks alike on all versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            document.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY, null, null));
        } else {
            //noinspection deprecation
            document.setText(Html.fromHtml(text));
        }

        // Without the movement method, links still look like links, but tapping them does nothing.
        if (intent.getBooleanExtra("allow_links", false)) {
            document.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
