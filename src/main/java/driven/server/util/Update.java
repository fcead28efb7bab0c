/*
 * A timer task that checks a remote properties file for a newer server release. The constructor
 * decides whether to schedule it: development builds and the skip setting disable it. Otherwise a
 * daemon timer runs the check 30 seconds after construction and every 24 hours after that. Each
 * check builds a URL from a system-property base plus "latest.properties" and a query string
 * describing the cluster, JVM, OS and license. It fetches the properties, compares
 * driven.server.version with this server's version, and records the outcome in an atomic flag that
 * updateAvailable reads.
 */
package driven.server.util;

import driven.common.DrivenProps;
import driven.common.util.ThrowableUtil;
import driven.common.util.Version;
import driven.common.util.logging.DrivenLogger;
import driven.server.es.ESStatusService;
import driven.server.license.LicenseService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import net.java.truelicense.core.License;
import net.java.truelicense.core.LicenseManagementException;

import org.apache.commons.lang.StringUtils;
import org.elasticsearch.action.admin.cluster.node.info.NodeInfo;
import org.elasticsearch.action.admin.cluster.stats.ClusterStatsNodes;

public class Update extends TimerTask {

    /**
     * The major version is fixed into the default base when the class loads; the UPDATE_URL system
     * property replaces the whole base.
     */
    private static final String DEFAULT_UPDATE_URL = "http://downloads.example/driven/" + Version.getMajorVersion() + "/driven-server";

    /**
     * Read as a JVM system property, not through DrivenProps.
     */
    public static final String UPDATE_URL = "driven.update.url";

    private static final String UPDATE_PROPERTIES = "latest.properties";

    /**
     * Stays null when the check is disabled, so no timer thread is created.
     */
    private Timer timer;

    final DrivenProps properties;
    final ESStatusService esStatusService;
    final LicenseService licenseService;

    final boolean isDevBuild;

    /**
     * Written by the timer thread and read by callers of updateAvailable, hence atomic.
     */
    final AtomicBoolean available = new AtomicBoolean( false );

    @Inject
    public Update( DrivenProps properties, ESStatusService esStatusService, LicenseService licenseService ){
        this.properties = properties;
        this.esStatusService = esStatusService;
        this.licenseService = licenseService;

        String serverVersion = properties.getServerVersion();

        // A version such as "2.1-wip-3" contains "wip" and counts as a development build, as do
        // the two placeholder values.
        isDevBuild = serverVersion.equals( "__MISSING__" )
                || serverVersion.equals( "__UNDEFINED__" )
                || serverVersion.contains( "dev" )
                || serverVersion.contains( "wip" );

        // Returning here skips timer creation, so run is never scheduled; checkForUpdate called
        // directly still short-circuits on isDevBuild.
        if ( isDevBuild ) {
            DrivenLogger.LOG.debug( "disabling update check for unofficial build {}", properties.getServerVersion() );
            return;
        }
                
        if( properties.isSkipUpdateCheck() ){
            DrivenLogger.LOG.debug( "{} is set, will not check for update", "driven.update.check.skip" );
            return;
        }

        timer = new Timer( "UpdateRequestTimer", true );
        // The delay is 30,000 ms and the period is 86,400,000 ms (24 × 60 × 60 × 1000). A daemon
        // timer does not keep the JVM alive.
        timer.scheduleAtFixedRate( this, 30L * 1000L, 24L * 60L * 60L * 1000L );
        DrivenLogger.LOG.debug( "check scheduled daily" );
    }

    @Override
    public void run() {
        checkForUpdate();
    }

    public long nextUpdateCheck(){
        // TimerTask gives the scheduled time, in epoch milliseconds, of the most recent actual
        // run; before the first run the value is undefined.
        return scheduledExecutionTime();
    }

    public boolean updateAvailable() {
        return available.get();
    }

    /**
     * Every path stores the new availability with getAndSet and returns the value the flag held
     * before. For example, a first check that finds a new release returns false while
     * updateAvailable() then returns true.
     */
    public boolean checkForUpdate(){
        if( isDevBuild ) {
            return available.getAndSet( false );
        }

        URL updateCheckUrl = getUpdateCheckUrl();
        if( updateCheckUrl == null )
            return available.getAndSet( false );

        DrivenLogger.LOG.debug( updateCheckUrl.toString() );

        Properties latestProperties = getUpdateProperties( updateCheckUrl );

        // A failed fetch yields empty properties, which clears availability.
        if ( latestProperties.isEmpty() )
            return available.getAndSet( false );

        String latestVersion = latestProperties.getProperty( "driven.server.version", "" );

        // Any difference counts, not only a higher version: a remote "2.0" against a local "2.1"
        // still sets the flag.
        if ( !latestVersion.equals( properties.getServerVersion() ) ) {
            DrivenLogger.LOG.info( "newer Driven Server release available: {}", latestVersion );
            return available.getAndSet( true );
        }

        return available.getAndSet( false );
    }

    private Properties getUpdateProperties( URL updateUrl ) {
        try {
            URLConnection connection = updateUrl.openConnection();
            // Only the connect timeout is set, at 3 seconds.
            connection.setConnectTimeout( 3000 );
            InputStream in = connection.getInputStream();
            try {
                Properties props = new Properties();
                props.load( connection.getInputStream() );
                return props;
            } finally {
                if ( in != null )
                    close( in );
            }
        } catch ( IOException exception ) {
            DrivenLogger.LOG.debug( "unable to fetch latest properties", exception );
        }

        return new Properties();
    }

    private URL getUpdateCheckUrl() {
        String url = buildURL();

        // The parameter string already begins with "&", so a base without a query gives
        // ".../latest.properties?&id=...".
        String connector = url.indexOf( '?' ) > 0 ? "&" : "?";

        String spec = url + connector + buildParamsString();

        try {
            return new URL( spec );
        } catch ( MalformedURLException exception ) {
            DrivenLogger.LOG.debug( "malformed url: {}", spec, exception );
            return null;
        }
    }

    private String buildURL(){
        String baseURL = System.getProperty( UPDATE_URL, DEFAULT_UPDATE_URL );

        if ( !baseURL.endsWith( "/" ) )
            baseURL = baseURL + "/";

        baseURL = String.format( "%s%s", baseURL, UPDATE_PROPERTIES );
        
        return baseURL;
    }

    private String buildParamsString(){
        StringBuilder sb = new StringBuilder();
        
        List<NodeInfo> nodes = esStatusService.getClusterNodes();
        ClusterStatsNodes stats = esStatusService.getNodesStats();

        // sort so the node ids are always sent in the same order
        Collections.sort( nodes, new Comparator<NodeInfo>() {
            @Override
            public int compare(NodeInfo nodeInfo, NodeInfo nodeInfo2) {
                return nodeInfo.getNode().getId().compareTo(nodeInfo2.getNode().getId());
            }
        });

        sb.append( "&id=" ).append( urlEncode( getClientId() ) );
        sb.append( "&product=" ).append( urlEncode( "Driven Server" ) );
        sb.append( "&version=" ).append( urlEncode( properties.getServerVersion() ) );
        sb.append( "&node-ids=" ).append( urlEncode( getNodeIds( nodes ) ) );
        sb.append( "&node-names=" ).append( urlEncode( getNodeNames( nodes ) ) );
        sb.append( "&num-nodes=" ).append( nodes.size() );
        sb.append( "&max-uptime=" ).append( stats.getJvm().getMaxUpTime() );
        sb.append( "&max-heap=" ).append( stats.getJvm().getHeapMax() );
        sb.append( "&max-heap-used=" ).append( stats.getJvm().getHeapUsed() );
        sb.append( "&os-name=" ).append( urlEncode( getProperty( "os.name" ) ) );
        sb.append( "&os-arch=" ).append( urlEncode( getProperty( "os.arch" ) ) );
        sb.append( "&jvm-name=" ).append( urlEncode( getProperty( "java.vm.name" ) ) );
        sb.append( "&jvm-version=" ).append( urlEncode( getProperty( "java.version" ) ) );

        try {
            // When no valid license can be viewed, the exception is caught and only
            // license-valid=false is sent, without any license details.
            License license = licenseService.view();

            sb.append( "&license-valid=true" );
            sb.append( "&license-issued=" ).append( license.getIssued().getTime() );
            sb.append( "&license-expires=" ).append( license.getNotAfter().getTime() );
            sb.append( "&license-holder=" ).append( urlEncode( license.getHolder().getName() ) );
            sb.append( "&license-extra=" ).append( urlEncode( String.valueOf( license.getExtra() ) ) );
        } catch( LicenseManagementException exception ) {
            DrivenLogger.LOG.warn( "invalid license detected" );
            sb.append( "&license-valid=false" );
        }
        
        return sb.toString();
    }

    private String getClientId(){
        try {
            // Sends a hash of the local host address rather than the address itself; any non-VM
            // failure yields "UNKNOWN".
            return String.valueOf( Math.abs( InetAddress.getLocalHost().hashCode() ) );
        } catch( Throwable throwable ) {
            ThrowableUtil.propagateIfVME( throwable );
        }

        return "UNKNOWN";
    }

    private String getNodeIds( List<NodeInfo> nodes ){
        try {
            List<String> names = new ArrayList<String>();
            // A null or empty node list yields an empty string, not "UNKNOWN"; getNodeNames below
            // works the same way.
            if( nodes != null ){
                for ( NodeInfo node : nodes ) {
                    names.add( node.getNode().getId() );
                }
            }
            return StringUtils.join( names, "," );
        } catch( Throwable throwable ) {
            ThrowableUtil.propagateIfVME( throwable );
        }

        return "UNKNOWN";
    }

    private String getNodeNames( List<NodeInfo> nodes ){
        try {
            List<String> names = new ArrayList<String>();
            if( nodes != null ){
                for ( NodeInfo node : nodes ) {
                    names.add( node.getNode().getName() );
                }
            }
            return StringUtils.join( names, "," );
        } catch( Throwable throwable ) {
            ThrowableUtil.propagateIfVME( throwable );
        }

        return "UNKNOWN";
    }
    
    private String urlEncode( String param ){
        // A null value becomes an empty parameter, for example "&os-name=".
        if( param == null )
            return "";
        try {
            // Form encoding in UTF-8, so "Driven Server" becomes "Driven+Server".
            return URLEncoder.encode( param, "UTF-8" );
        } catch ( UnsupportedEncodingException exception ) {
            DrivenLogger.LOG.debug( "unable to encode param: {}", param, exception );
        }
        return null;
    }
    
    private String getProperty( String prop ){
        // A missing system property is sent as an empty value.
        return System.getProperty( prop, "" );
    }
    
    private void close( InputStream in ){
        // Close failures are ignored, because the properties were already read or the fetch has
        // already failed.
        try { in.close(); } catch ( IOException exception ) {} 
    }
}
