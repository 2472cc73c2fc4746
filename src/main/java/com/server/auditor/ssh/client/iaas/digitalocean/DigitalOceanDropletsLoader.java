package com.server.auditor.ssh.client.iaas.digitalocean;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.myjeeva.digitalocean.impl.DigitalOceanClient;
import com.myjeeva.digitalocean.pojo.Droplet;

import java.util.ArrayList;
import java.util.List;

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
            DigitalOceanClient client = new DigitalOceanClient(accessToken);
            dropletsResult.addAll(client.getAvailableDroplets(1, 1000).getDroplets());
        } catch(Exception ex) {
            ex.printStackTrace();
            dropletsResult = null;
        }
        return dropletsResult;
    }
}
