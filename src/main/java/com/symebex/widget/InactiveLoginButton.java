/*
 * Subclasses the Facebook SDK login button so that every constructor clears its internal click
 * listener after the parent has finished its setup.
 */
package com.symebex.widget;

import android.content.Context;
import android.util.AttributeSet;

/** Login button with its built-in click handling removed. */
public class InactiveLoginButton extends com.facebook.login.widget.LoginButton {
  public InactiveLoginButton(Context context) {
    this(context, null);
    setInternalOnClickListener(null);
  }

  public InactiveLoginButton(Context context, AttributeSet attrs) {
    // Java requires super() first, so any internal listener the parent sets during construction is
    // cleared right after.
    super(context, attrs);
    setInternalOnClickListener(null);
  }

  public InactiveLoginButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // The styled variant follows the same clearing rule.
    setInternalOnClickListener(null);
  }

}
