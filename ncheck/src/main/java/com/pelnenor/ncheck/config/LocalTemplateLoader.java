/*
 * Loads FreeMarker templates from the classpath, except names starting with cloud, which come from
 * a fixed remote HTTPS host. For those names, findTemplateSource first sends a GET and treats a
 * 404 as a missing template. Only then does it let the parent class load the source from the URL
 * that getURL built.
 */
package com.pelnenor.ncheck.config;

import freemarker.cache.ClassTemplateLoader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LocalTemplateLoader extends ClassTemplateLoader {

    public LocalTemplateLoader(ClassLoader classLoader, String basePackagePath) {
        super(classLoader, basePackagePath);
    }

    @Override
    protected URL getURL(final String name) {
        // Example: the name cloud/mail.ftl resolves to /cloud/mail.ftl on the remote host, because
        // the leading slash makes the path relative to the host root.
        if (name.startsWith("cloud")) {
            try {
                return new URL(new URL("https://templates.example"), "/" + name);
            } catch (final MalformedURLException ex) {
                ex.printStackTrace();
            }
            return null;
        }
        return super.getURL(name);
    }

    @Override
    public Object findTemplateSource(String name)
            throws IOException {

        boolean objectExists = true;
        URL url = getURL(name);
        if (name.startsWith("cloud")) {
            // Only a 404 counts as absent; any other status still goes on to the parent lookup,
            // and the probe connection is disconnected in every case.
            final HttpURLConnection huc = (HttpURLConnection) url.openConnection();
            try {
                huc.setRequestMethod("GET");
                huc.connect();
                objectExists = huc.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND;
            } finally {
                huc.disconnect();
            }
        }
        // The parent fetches the template again through getURL, so each remote template takes two
        // requests.
        return objectExists ? super.findTemplateSource(name) : null;
    }

}
