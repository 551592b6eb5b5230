// Stand-in for the Triton Digital SDK (served by no registry here): builds an ad request URL.
package com.tritondigital.ads;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdRequestBuilder {
    private final List<String> parameters = new ArrayList<>();
    private String host;

    public AdRequestBuilder(Context context) {
    }

    /** This stand-in knows no location, so it adds nothing for it. */
    public AdRequestBuilder enableLocationTracking(boolean enabled) {
        return this;
    }

    /** Parameters stay in the order added, repeats included; values go as given. */
    public AdRequestBuilder addQueryParameter(String name, String value) {
        parameters.add(name + "=" + value);
        return this;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String build() {
        return host + "?" + String.join("&", parameters);
    }
}
