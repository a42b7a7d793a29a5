/*
 * Stand-in for Google Play services (no Play services here): Google sign-in.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);
    private final String accountName;

    private GoogleSignInOptions(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }

    public static final class Builder {
        private String accountName;

        public Builder(GoogleSignInOptions options) {
            accountName = options.accountName;
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(accountName);
        }
    }
}
