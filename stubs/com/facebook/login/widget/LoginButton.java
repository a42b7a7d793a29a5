/*
 * Stand-in for the Facebook SDK (no Facebook app or server here): the login button, a plain button; the app's subclass
 * clears its internal click handling and starts the login itself.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {
    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.buttonStyle);
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void setInternalOnClickListener(OnClickListener listener) {
        setOnClickListener(listener);
    }
}
