/*
 * Stand-in for Google's People API v1 (part of Google sign-in; no Google server here): people/me answers with the Google account signed in on this device.
 */
package com.google.api.services.people.v1;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.services.people.v1.model.FieldMetadata;
import com.google.api.services.people.v1.model.Name;
import com.google.api.services.people.v1.model.Person;
import com.google.api.services.people.v1.model.Photo;

import java.io.IOException;
import java.util.Collections;

public class PeopleService {
    private final HttpRequestInitializer credential;

    PeopleService(HttpRequestInitializer credential) {
        this.credential = credential;
    }

    public static final class Builder {
        private final HttpRequestInitializer credential;

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer credential) {
            this.credential = credential;
        }

        public PeopleService build() {
            return new PeopleService(credential);
        }
    }

    public People people() {
        return new People();
    }

    public class People {
        public Get get(String resourceName) {
            return new Get(resourceName);
        }

        public class Get {
            private final String resourceName;

            Get(String resourceName) {
                this.resourceName = resourceName;
            }

            public Get setPersonFields(String personFields) {
                return this;
            }

            /** The signed-in account's person, when the credential names that account. */
            public Person execute() throws IOException {
                GoogleSignInAccount account = GoogleSignInApi.current;
                String credentialAccount = credential instanceof GoogleAccountCredential
                        ? ((GoogleAccountCredential) credential).getSelectedAccountName() : null;
                if (account == null || !"people/me".equals(resourceName)
                        || credentialAccount != null && !credentialAccount.equals(account.getEmail())) {
                    throw new IOException("401 Unauthorized: no signed-in Google account for " + resourceName);
                }
                FieldMetadata primary = new FieldMetadata().setPrimary(true);
                Person person = new Person().setResourceName("people/" + account.getId());
                if (account.getDisplayName() != null) {
                    person.setNames(Collections.singletonList(new Name().setMetadata(primary)
                            .setDisplayName(account.getDisplayName()).setGivenName(account.getDisplayName().split(" ")[0])));
                }
                if (account.getPhotoUrl() != null) {
                    person.setPhotos(Collections.singletonList(new Photo().setMetadata(primary).setUrl(account.getPhotoUrl())));
                }
                return person;
            }
        }
    }
}
