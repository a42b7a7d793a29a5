/*
 * Hosts the settings screen under a toolbar with an Up button. Back and Up both finish with
 * RESULT_OK, return the starting intent and play the slide-right transition.
 */
package com.symebex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.symebex.R;

public class PrefsActivity extends BaseSignInActivity {

  @Override
  public void onBackPressed() {
    Intent returnIntent = getIntent();
    setResult(RESULT_OK, returnIntent);
    finish();
    // The transition is set after finish so that it applies to this activity's exit.
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_prefs);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // layoutListener is a field inherited from BaseSignInActivity.
    toolbar.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
  }

  @Override
  protected void onFirstStart(Bundle savedInstanceState) {
    // Nothing to set up here, the layout is set in onCreate
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every item other than Up is left to the superclass.
    if (item.getItemId() != android.R.id.home) {
      return super.onOptionsItemSelected(item);
    }
    onBackPressed();
    return true;
  }
}
