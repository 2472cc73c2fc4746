/*
 * Background loader that collects every EC2 instance visible to one access/secret key pair across
 * a space-separated list of regions. The constructor reads the credentials and the region list
 * from the Bundle keys access_key, secret_key and regions. loadInBackground delegates to
 * loadInstances, which queries each region in turn with one client and flattens all reservations
 * into a single list.
 */
package com.server.auditor.ssh.client.iaas.aws.ec2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Reservation;

import java.util.ArrayList;
import java.util.List;

public class Ec2InstancesLoader extends AsyncTaskLoader<List<Instance>> {

    private String accessKey;
    private String secretKey;
    private String regions;

    public Ec2InstancesLoader(Context context, Bundle bundle) {
        super(context);
        this.accessKey = bundle.getString("access_key");
        this.secretKey = bundle.getString("secret_key");
        this.regions = bundle.getString("regions");
    }

    @Override
    public List<Instance> loadInBackground() {
        return loadInstances();
    }

    /**
     * Returns an empty list when no instances exist, but null on any failure, including a null
     * region string or an unknown region name, so callers must tell the two apart.
     */
    public List<Instance> loadInstances() {
        List<Instance> instanceList = new ArrayList<>();
        BasicAWSCredentials basicAWSCredentials = new BasicAWSCredentials(accessKey, secretKey);
        AmazonEC2Client amazonEC2Client = new AmazonEC2Client(basicAWSCredentials);
        try {
            DescribeInstancesRequest request = new DescribeInstancesRequest();
            String[] regionArray = regions.split(" ");
            for (String region : regionArray) {
                // The same client and request are reused. Only the region, and optionally an
                // endpoint from the aws.ec2.endpoint system property, change on each pass.
                amazonEC2Client.setRegion(Region.getRegion(Regions.fromName(region)));
                if (System.getProperty("aws.ec2.endpoint") != null) amazonEC2Client.setEndpoint(System.getProperty("aws.ec2.endpoint"));
                DescribeInstancesResult describeInstancesResult = amazonEC2Client.describeInstances(request);
                List<Reservation> reservations = describeInstancesResult.getReservations();
                for (Reservation reservation : reservations) {
                    instanceList.addAll(reservation.getInstances());
                }
            }
            return instanceList;
        } catch(Exception ex) {
            ex.printStackTrace();
            // An error in any region discards the instances already gathered from earlier regions.
            instanceList = null;
        }
        return instanceList;
    }
}
