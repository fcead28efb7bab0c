package driven.common.rest;

import driven.DrivenException;
import driven.common.util.logging.DrivenLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpHost;

/**
 * Allows for either relying on a single Driven host, or failing over to a comma delimited list of hosts.  When failing
 * over, the next host in the list is chosen.  If the last host in the list is reached, the list is shuffled using
 * java.util.Collections.shuffle (when randomize is set) and the process is repeated.
 */
public class FailoverHosts {

    final String hosts;
    final boolean randomize;
    final List<HttpHost> list;

    HttpHost active;
    Iterator<HttpHost> iterator;

    public FailoverHosts(String commaDelimited) {
        this(commaDelimited, true);
    }

    public FailoverHosts(String commaDelimited, boolean randomize) {
        this.hosts = commaDelimited;
        this.randomize = randomize;
        this.list = new ArrayList<>();

        for (String item : Arrays.asList(hosts.split("\\s*(,|\\s)\\s*"))) {
            try {
                URL url = new URL(item);
                list.add(new HttpHost(url.getHost(), url.getPort(), url.getProtocol()));
            } catch (MalformedURLException e) {
                DrivenLogger.LOG.warn("{} is malformed URL and will not be used as a Driven host", item);
            }
        }

        // At least one host must parse, so active and the iterator are never empty after
        // construction.
        if (list.size() == 0) throw new DrivenException("no valid driven hosts provided");

        this.iterator = getNewIterator();
        this.active = iterator.next();
    }

    public synchronized Iterator<HttpHost> getNewIterator() {
        // Shuffling happens in place on the shared list, so the order seen through getHosts
        // changes each time the list is exhausted.
        if (randomize && list.size() > 1) Collections.shuffle(list);
        return list.iterator();
    }

    public int getHostCount() {
        return list.size();
    }

    public synchronized HttpHost getActiveHost() {
        return active;
    }

    public List<HttpHost> getHosts() {
        return list;
    }

    public synchronized void nextHost() {
        // Once the last host is used, a fresh pass starts, reshuffled if randomize is set; with
        // one host this always returns the same host.
        if (!iterator.hasNext()) this.iterator = getNewIterator();
        this.active = iterator.next();
    }

}
