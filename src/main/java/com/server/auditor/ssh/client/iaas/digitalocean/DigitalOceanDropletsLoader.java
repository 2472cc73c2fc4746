/*
 * Background loader that fetches DigitalOcean droplets with the access token from the Bundle key
 * access_token. loadInBackground delegates to loadDroplets, which returns the droplet list, or
 * null on any failure.
 */
package com.server.auditor.ssh.client.iaas.digitalocean;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.myjeeva.digitalocean.impl.DigitalOceanClient;
import com.myjeeva.digitalocean.pojo.Droplet;

import org.apache.http.HttpHost;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed as Object, though the result is always a List<Droplet> or null.
 */
public class DigitalOceanDropletsLoader extends AsyncTaskLoader<Object> {

    private String accessToken;

    public DigitalOceanDropletsLoader(Context context, Bundle bundle) {
        super(context);
        this.accessToken = bundle.getString("access_token");
    }

    @Override
    public Object loadInBackground() {
        return loadDroplets();
    }

    public List<Droplet> loadDroplets() {
        List<Droplet> dropletsResult = new ArrayList<>();
        try {
            String apiUrl = System.getProperty("digitalocean.api.url");
            // When the digitalocean.api.url system property is set, every request is routed to
            // that host whatever its target, and only plain http sockets are registered. Otherwise
            // the client uses its defaults.
            DigitalOceanClient client = apiUrl == null ? new DigitalOceanClient(accessToken) : new DigitalOceanClient("v2", accessToken,
                    HttpClients.custom().setRoutePlanner((target, request, context) -> new HttpRoute(HttpHost.create(apiUrl)))
                            .setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build());
            // Asks for page 1 with up to 1000 droplets per page; no further pages are requested.
            dropletsResult.addAll(client.getAvailableDroplets(1, 1000).getDroplets());
        } catch(Exception ex) {
            ex.printStackTrace();
            // Null rather than an empty list signals failure to the caller.
            dropletsResult = null;
        }
        return dropletsResult;
    }
}
