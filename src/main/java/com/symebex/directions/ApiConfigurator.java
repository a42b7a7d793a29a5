package com.symebex.directions;

import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;

/**
 * Points the backend endpoint builders at the server named by the setting symebex.apiRootUrl (a
 * Java system property); without it each builder keeps its own root URL.
 */
public class ApiConfigurator {
    public static void configure(AbstractGoogleJsonClient.Builder builder) {
        builder.setRootUrl(System.getProperty("symebex.apiRootUrl", builder.getRootUrl()));
    }
}
