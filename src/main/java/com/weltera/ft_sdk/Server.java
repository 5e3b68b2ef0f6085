package com.weltera.ft_sdk;

/**
 * A server the app can run against: its id, display name, main URL and load balancer URL.
 * Sorted by name.
 */
public class Server implements Comparable<Server> {

    public final String id;
    public final String name;
    public final String mainUrl;
    public final String loadBalancerUrl;

    public Server(String id, String name, String mainUrl, String loadBalancerUrl) {
        this.id = id;
        this.name = name;
        this.mainUrl = mainUrl;
        this.loadBalancerUrl = loadBalancerUrl;
    }

    @Override
    public int compareTo(Server other) {
        // Servers are compared only by name, case-sensitively, so two servers with the same name
        // compare equal even when their ids differ.
        return name.compareTo(other.name);
    }
}
