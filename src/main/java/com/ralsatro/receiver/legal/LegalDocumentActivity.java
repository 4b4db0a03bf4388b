/*
 * Shows one legal text bundled with the app, picked by the "document" extra, with a matching
 * title. readText loads the whole raw resource into memory as UTF-8. A read failure becomes an
 * IllegalStateException, so the screen fails rather than showing an empty text.
 */
package com.ralsatro.receiver.legal;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.ralsatro.receiver.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Shows one legal text that ships with the app: extra document "terms" or "privacy".
 */
public final class LegalDocumentActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_legal_document);
        // Only the exact value "privacy" selects the privacy text; a missing extra or any other
        // value shows the terms.
        boolean privacy = "privacy".equals(getIntent().getStringExtra("document"));
        ((TextView) findViewById(R.id.legal_document_title)).setText(privacy ? R.string.legal_privacy_title : R.string.legal_terms_title);
        ((TextView) findViewById(R.id.legal_document_text)).setText(readText(privacy ? R.raw.legal_privacy : R.raw.legal_terms));
        findViewById(R.id.action_back).setOnClickListener(v -> finish());
        // Focus goes to the scroll container so the D-pad scrolls the text.
        findViewById(R.id.legal_document_scroll).requestFocus();
    }

    private String readText(int resId) {
        try (InputStream in = getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Reads in 8 KB chunks until read returns -1 at the end of the resource.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Legal text unavailable", e);
        }
    }
}
