/*
 * Holds every configuration key the program reads and resolves each one to a typed value from
 * layered sources. The constructor does four things in order: it collects the values of the public
 * static final String constants into a name list, loads a properties file, merges properties
 * passed by a subclass, and records where each key came from. It then warns about local-storage
 * keys that are set while Elasticsearch runs externally. Every getter goes through getProp, which
 * takes the loaded value, replaces a missing or blank one with the getter's default, and lets a
 * Java system property with the same key win over both. List getters split comma-separated values,
 * and the two resolve methods gather keys by prefix.
 */
package driven.common;

import driven.common.es.index.TimeBasedIndex;
import driven.common.util.logging.DrivenLogger;
import driven.management.util.VersionUtil;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FilenameUtils;

/**
 * The key constants also serve as the list of known configuration names. initConfigList reads them
 * by reflection, so a new public static final String here also becomes visible to resolveSubset
 * and to the source labelling of -D arguments.
 */
public class DrivenProps {

    /**
     * Not final, so initConfigList skips it and it never appears among the config names.
     */
    public static DrivenLogger LOG = DrivenLogger.LOG;

    /**
     * Used as the system property that names the file path, and, being a public static final
     * String, it also lands in the config name list.
     */
    public final static String DRIVEN_PROPERTIES_PATH = "driven.properties";

    public final static String AWS_ACCESSKEY = "driven.aws.accesskey";
    public final static String AWS_SECRETKEY = "driven.aws.secretkey";
    public final static String AWS_REGION = "driven.aws.region";

    public final static String STORAGE_CLOUD_NODE_AUTO_ATTRIBUTES = "driven.storage.cloud.node.auto_attributes";
    public final static String STORAGE_RUNLOCAL = "driven.storage.runlocal";

    /**
     * Fields carrying this annotation are the ones checkDistributedElasticsearchConfigs warns
     * about when storage does not run locally; putting it on a new String key extends that check.
     */
    @LocalStorageConfig
    public final static String STORAGE_HTTP_ENABLE = "driven.storage.http.enable";
    @LocalStorageConfig
    public final static String STORAGE_HTTP_CORS_ENABLE = "driven.storage.http.cors.enabled";
    @LocalStorageConfig
    public final static String STORAGE_DATA_PATH = "driven.storage.data.path";
    public final static String STORAGE_CLUSTER_NAME = "driven.storage.cluster.name";
    public final static String STORAGE_HOSTS = "driven.storage.hosts";
    @LocalStorageConfig
    public final static String STORAGE_INDEX_BUFFER_SIZE = "driven.storage.index_buffer_size";
    @LocalStorageConfig
    public final static String STORAGE_BOOTSTRAP_MLOCKALL = "driven.storage.bootstrap.mlockall";
    @LocalStorageConfig
    public final static String STORAGE_FIELDDATA_CACHE_SIZE = "driven.storage.fielddata.cache.size";
    @LocalStorageConfig
    public final static String STORAGE_FIELDDATA_CACHE_EXPIRES = "driven.storage.fielddata.cache.expires";

    /**
     * Prefix for per-index keys. The index getters append an index name and one of the suffixes
     * below, e.g. index "slice" gives driven.storage.index.slice.shards.
     */
    public final static String STORAGE_INDEX = "driven.storage.index.";
    public final static String SHARDS = ".shards";
    public final static String REPLICAS = ".replicas";
    public final static String NAMEFORMAT = ".nameformat";

    public final static String STORAGE_HTTP_PORT_RANGE = "driven.storage.http.port.range";
    public final static String STORAGE_TRANSPORT_PORT_RANGE = "driven.storage.transport.port.range";

    public final static String STORAGE_CLUSTER_DISCOVERY_GROUPS = "driven.storage.cluster.discovery.groups";
    public final static String STORAGE_CLUSTER_DISCOVERY_HOST_TYPE = "driven.storage.cluster.discovery.host_type";
    public final static String STORAGE_CLUSTER_DISCOVERY_AVAILABILITY_ZONES = "driven.storage.cluster.discovery.availability_zones";
    public final static String STORAGE_CLUSTER_DISCOVERY_ANY_GROUP = "driven.storage.cluster.discovery.any_group";
    public final static String STORAGE_CLUSTER_DISCOVERY_PING_TIMEOUT = "driven.storage.cluster.discovery.ping_timeout";
    public final static String STORAGE_CLUSTER_DISCOVERY_UNICAST_HOSTS = "driven.storage.cluster.discovery.unicast.hosts";

    public final static String STORAGE_CLUSTER_DISCOVERY_MIN_MASTER_NODES = "driven.storage.cluster.discovery.zen.minimum_master_nodes";
    public final static String DRIVEN_NODE_NAME = "driven.node.name";

    public final static String COORDINATION_HOSTS = "driven.coordination.hosts";
    public final static String COORDINATION_PORT_INITIAL = "driven.coordination.port.initial";
    public final static String COORDINATION_PORT_COUNT = "driven.coordination.port.count";

    public final static String SMTP_ENABLED = "driven.smtp.enabled";
    public final static String SMTP_USERNAME = "driven.smtp.username";
    public final static String SMTP_PASSWORD = "driven.smtp.password";
    public final static String SMTP_HOST = "driven.smtp.host";
    public final static String SMTP_PORT = "driven.smtp.port";
    public final static String SMTP_FROM = "driven.smtp.from";
    public final static String SMTP_TLS = "driven.smtp.tls";
    public final static String SMTP_BCC = "driven.smtp.bcc";

    public final static String WEB_MSG_ENABLED = "driven.web.messaging.enabled";
    public final static String WEB_MSG_THREADS_NUM = "driven.web.messaging.threads.num";
    public final static String WEB_MSG_HTTP_CONNECTION_NUM_TOTAL = "driven.web.messaging.connection.num.total";
    public final static String WEB_MSG_HTTP_CONNECTION_NUM_PER_ROUTE = "driven.web.messaging.connection.num.route";

    public final static String DRIVEN_HTTP_SESSION_REQUIRED = "driven.http.session.required";

    public final static String HTTP_CACHE_CONTROL_ENABLED = "driven.http.cache_control.enabled";
    public final static String HTTP_CACHE_CONTROL_MAX_AGE = "driven.http.cache_control.max_age";
    public final static String EXPIRES_TYPES = "driven.http.expires.types";
    public final static String EXPIRES_ENABLED = "driven.http.expires.enabled";
    public final static String EXPIRES_DELTA = "driven.http.expires.delta";
    public final static String HTTP_COOKIE_NAME = "driven.http.cookie.name";
    public final static String HTTP_COOKIE_DOMAIN = "driven.http.cookie.domain";

    public final static String JOURNAL_ENABLED = "driven.journal.enabled";
    public final static String JOURNAL_DIR = "driven.journal.dir";

    public static final String ARCHIVE_ENABLED = "driven.archive.enabled";
    public static final String ARCHIVE_RETENTION_S3_ENABLED = "driven.retention.s3.enabled";
    public static final String ARCHIVE_RETENTION_S3_BUCKET = "driven.retention.s3.bucket";
    public static final String ARCHIVE_RETENTION_LOCAL_DELETE = "driven.retention.local.delete";

    public final static String HTTP_URL = "driven.http.url";
    public final static String HTTP_SESSION_INTERVAL_SECONDS = "driven.http.session.interval.seconds";

    public final static String FORUM_URL = "driven.forum.url";

    public final static String SYSTEM_ENABLE_AUDIT = "driven.system.audit";
    public final static String SYSTEM_USER = "driven.system.user";
	public final static String SYSTEM_STATUS_TIMEOUT = "driven.system.status.timeout";

    public final static String CLOUD = "driven.cloud";

    public static final String MONITORING_GRAPHITE_ENABLED = "driven.monitoring.graphite.enabled";
    public static final String MONITORING_GRAPHITE_HOST_NAME = "driven.monitoring.graphite.host.name";
    public static final String MONITORING_GRAPHITE_HOST_PORT = "driven.monitoring.graphite.host.port";
    public static final String MONITORING_PREFIX = "driven.monitoring.prefix";
    public static final String MONITORING_REPORTING_INTERVAL = "driven.monitoring.reporting.interval";
    public static final String MONITORING_JMX_ENABLED = "driven.monitoring.jmx.enabled";
    public static final String MONITORING_ELASTICSEARCH_ENABLED = "driven.monitoring.elasticsearch.enabled";
    public static final String MONITORING_ELASTICSEARCH_HOSTS = "driven.monitoring.elasticsearch.hosts";

    public static final String USE_HOST_IDENTIFIER = "driven.use.host.identifier";

    public final static String DEV_MODE = "driven.devmode";

    public final static String PRODUCTION_MODE = "driven.productionmode";

    public final static String PROTOCOL_SUPPRESS_SLICES = "driven.protocol.slice.suppress";
    public final static String PROTOCOL_SUPPRESS_COMMAND = "driven.protocol.command.suppress";

    public final static String TAGS_MIXED_CASE = "driven.protocol.tags.mixed_case.allow";

    public final static String API_KEY_REQUIRED_ON_UPLOAD = "driven.upload.apikey.required";

    public final static String SKIP_UPDATE_CHECK = "driven.update.check.skip";

    public final static String BACKUP_REPOSITORY_NAME = "driven.backup.repository.name";
    public final static String BACKUP_REPOSITORY_TYPE = "driven.backup.repository.type";
    public final static String BACKUP_REPOSITORY_PATH = "driven.backup.repository.path";
    public final static String BACKUP_REPOSITORY_BUCKET = "driven.backup.repository.bucket";
    public final static String BACKUP_REPOSITORY_REGION = "driven.backup.repository.region";

    public final static String ES_ERROR_HANDLING_STRATEGY = "driven.es.error.handling.strategy";
    public final static String ES_BULK_INSERT_BLOCKING = "driven.es.bulk.insert.blocking";

    public final static String ACCESS_RULE = "driven.visibility.rule";

    public final static String APPS_DISCOVERABILITY_DEFAULT = "driven.apps.discoverability.default";
    public final static String APPS_DISCOVERABILITY_TEAM_CONFIG = "driven.apps.discoverability.team.config";
    public final static String APPS_VISIBILITY_DEFAULT = "driven.apps.visibility.default";
    public final static String APPS_VISIBILITY_TEAM_CONFIG = "driven.apps.visibility.team.config";
    public final static String ACCOUNT_CREATION_ON_INVITE_BY_EMAIL = "driven.account.create.on.email.invite";
    public final static String ACCOUNT_LOOKUP_ENABLED = "driven.account.lookup.list.enabled";

    public final static String ACCOUNT_AUTH_REALMS = "driven.account.auth.realms";
    public final static String EXTERNAL_LDAP_USER_DN_TEMPLATE = "driven.ldap.user.dn.template";
    public final static String EXTERNAL_LDAP_SEARCH_BASE_DN = "driven.ldap.search.base.dn";

    public final static String EXTERNAL_LDAP_USERNAME_ATTRIBUTE = "driven.ldap.attr.username";
    public final static String EXTERNAL_LDAP_EMAIL_ATTRIBUTE = "driven.ldap.attr.email";
    public final static String EXTERNAL_LDAP_OU_ATTRIBUTE = "driven.ldap.attr.ou";

    public final static String WEEK_STARTS_ON_DAY = "driven.intervals.week_starts_on_day";

    //Reindexing settings
    public final static String REINDEX_FLUSH = "driven.reindex.flush";
    public final static String REINDEX_SCROLL_SIZE = "driven.reindex.scrollsize";
    public final static String REINDEX_WAIT_MINUTES = "driven.reindex.waitminutes";
    public final static String REINDEX_BLOCK = "driven.reindex.block";
    public final static String REINDEX_FORCE = "driven.reindex.force";

    public final static String RENDER_FLOW_SLICE_SAMPLE_THRESHOLD = "driven.render.flow.slice_sample_threshold";
    public final static String RENDER_FLOW_SLICE_EXCLUDE_THRESHOLD = "driven.render.flow.slice_exclude_threshold";

    public final static String ALLOW_ES_MISMATCH = "driven.elasticsearch.mismatch.allow";

    /**
     * Being an array rather than a String, these full keys are not picked up by initConfigList.
     * checkDistributedElasticsearchConfigs checks them explicitly because the per-index keys are
     * not declared as separate constants.
     */
    public static final String[] DERIVED_ELASTICSEARCH_CONFIGS = {
        STORAGE_INDEX + "cascading" + SHARDS,
        STORAGE_INDEX + "cascading" + REPLICAS,

        STORAGE_INDEX + "entity" + SHARDS,
        STORAGE_INDEX + "entity" + REPLICAS,

        STORAGE_INDEX + "slice" + SHARDS,
        STORAGE_INDEX + "slice" + REPLICAS
    };

    /**
     * Merged values from the file and constructor layers. System properties are not copied in;
     * getProp consults them on every call.
     */
    private Properties properties;
    /**
     * Maps each key to a label naming the last layer that supplied it. The file is recorded first,
     * then constructor properties, then -D arguments, so a later label replaces an earlier one.
     */
    private Properties propertySources;
    /**
     * Values of all public static final String fields of the runtime class, filled once in the
     * constructor.
     */
    private List<String> allConfigNames;

    public DrivenProps() {
        // Passing null means there is no constructor layer, so only the file and system properties
        // apply.
        this(null);
    }

    /**
     * Base directory for default paths. It stays "." unless catalina.base is set, and the
     * constructor assigns it before any default path is computed.
     */
    String servletContainerBase = ".";

    /**
     * Order matters here. The name list must exist before getSystemDefinedConfigs filters -D
     * arguments, and the file must load before props so that constructor values overwrite file
     * values with the same key. checkDistributedElasticsearchConfigs runs last because it needs
     * isEsRunLocal and the finished source map.
     */
    protected DrivenProps(Properties props) {
//        determine the container being used to run Driven
        if(System.getProperties().containsKey("catalina.base")){
            // Made absolute so that the default paths built from it do not depend on the working
            // directory.
            this.servletContainerBase = new File(System.getProperty("catalina.base")).getAbsolutePath();
        }
        this.properties = new Properties();
        this.propertySources = new Properties();
        this.allConfigNames = new ArrayList<>();
        // Uses the runtime class, so public constants declared in a subclass also join the name
        // list.
        initConfigList(this);

        // properties file location, from -Ddriven.properties or the container's conf directory
        String filePath = System.getProperty(DRIVEN_PROPERTIES_PATH, FilenameUtils.normalize(servletContainerBase + "/conf/driven.properties"));

        // FilenameUtils.normalize returns null for a path it cannot normalize. That case, or a
        // blank -Ddriven.properties value, skips loading and leaves only constructor and system
        // values.
        if (filePath != null && filePath.trim().length() > 0) {
            loadFrom(filePath);
        }
        // Runs after the file load, so a key present in both ends up with the constructor value,
        // e.g. file port 25 and constructor port 2525 give 2525.
        loadFromConstructor(props);
        // Stores a Boolean rather than a String. Properties.getProperty returns null for
        // non-String values, so only key-presence checks such as isDevMode see it.
        if (System.getProperty(DEV_MODE) != null) {
            properties.put(DEV_MODE, true);
        }
        // Only records the source labels. The values themselves are not merged, because getProp
        // reads System.getProperty directly on each call.
        setPropertySources(getSystemDefinedConfigs(), "java arg from -D<config.name>");
        checkDistributedElasticsearchConfigs();
    }

    @Deprecated
    protected void setDevProp(String key, String value) {
        this.properties.put(key, value);
        this.propertySources.put(key, "DEVMODE_OVERRIDE");
    }

    /**
     * A missing or unreadable file is only logged, and values already loaded stay untouched.
     * Values are read into a separate Properties first, so an IOException partway through load
     * merges nothing. On success each key is labelled localFile:<path>, and the values then
     * overwrite any already present.
     */
    protected void loadFrom(String propertiesFilePath) {

        File file = new File(propertiesFilePath);
        if (!file.exists()) {
            LOG.warn("file not found: {}, using default properties", propertiesFilePath);
            return;
        }
        if (!file.canRead()) {
            LOG.warn("file not readable: {}, using default properties", propertiesFilePath);
            return;
        }

        FileReader fileReader = null;

        try {
            LOG.info("loading driven properties from: {}", propertiesFilePath);
            fileReader = new FileReader(propertiesFilePath);

            Properties input = new Properties();
            input.load(fileReader);
            setPropertySources(input, "localFile:" + propertiesFilePath);
            properties.putAll(input);
        } catch (IOException e) {
            LOG.error(e.getMessage());
        } finally {
            // Reached with null only if the FileReader constructor threw; in that case there is
            // nothing to close.
            if (fileReader != null) {
                closeSafe(fileReader);
            }
        }
    }

    /**
     * Null means there is no constructor layer to merge.
     */
    private void loadFromConstructor(Properties props) {
        if (props == null) {
            return;
        }
        LOG.debug("loading constructor properties");
        setPropertySources(props, "constructor properties");
        properties.putAll(props);
    }

    /**
     * Picks from all JVM system properties only those whose names are known constants, so
     * unrelated -D arguments get no source label. Keys built at runtime, such as per-index,
     * per-role or tolerance keys, are not in the list and are not labelled even when set with -D.
     */
    protected Properties getSystemDefinedConfigs(){
        Properties temp = new Properties();
        Properties systemProps = System.getProperties();
        for(String curKey : systemProps.stringPropertyNames()){
            if(allConfigNames.contains(curKey)){
                temp.put(curKey, systemProps.getProperty(curKey));
            }
        }
        return temp;
    }

    /**
     * When a key appears in several calls, it keeps the label from the last one.
     */
    protected void setPropertySources(Properties props, String location){
        for(String name : props.stringPropertyNames()){
            this.propertySources.setProperty(name, location);
        }
    }

    /**
     * Merges values without labelling their source, so getPropertySources does not list keys added
     * this way.
     */
    protected void addAllProperties(Properties props){
        this.properties.putAll(props);
    }

    /**
     * getFields returns only public fields, including inherited ones, and the modifier checks
     * narrow them to static final String constants. This excludes the instance
     * PROTOCOL_TOLERANCE_* fields and the DERIVED_ELASTICSEARCH_CONFIGS array. For a static field,
     * f.get ignores its instance argument.
     */
    private void initConfigList(DrivenProps curClass) {
        Field allVars[] = curClass.getClass().getFields();
        for (Field f : allVars) {
            if (Modifier.isPublic(f.getModifiers()) &&
                    Modifier.isStatic(f.getModifiers()) &&
                    Modifier.isFinal(f.getModifiers()) &&
                    f.getType().equals(String.class)) {
                try {
                    Object value = f.get(curClass);

                    this.allConfigNames.add(String.valueOf(value));
                } catch (IllegalAccessException e) {
                    // should never get here
                }
            }
        }
    }

    /**
     * Acts only when driven.storage.runlocal resolves to something other than "true" (ignoring
     * case). It only logs warnings: the values stay loaded, and their getters still return them.
     */
    protected void checkDistributedElasticsearchConfigs(){
        if(!this.isEsRunLocal()){
            try {
                // Looks at the declared fields of DrivenProps itself, unlike initConfigList, so
                // annotated keys declared in a subclass are not checked.
                for (Field field : DrivenProps.class.getDeclaredFields()) {
                    if(field.getType() != String.class){
                        LOG.debug("skipping non-String config: {}", field.getName());
                        continue;
                    }
                    if(field.isAnnotationPresent( LocalStorageConfig.class )){
                        String configName = (String)field.get(this);
                        // Checks the source map, so a key set only by a -D argument is caught too,
                        // provided it is a known constant.
                        if(propertySources.containsKey(configName)){
                            LOG.warn("config '{}' specified in driven properties but running with external elasticsearch, ignored", configName);
                        }
                    }
                }
                //check for the explicitly named ones
                for(String curName : DERIVED_ELASTICSEARCH_CONFIGS){
                    if(propertySources.containsKey(curName)) {
                        LOG.warn("config '{}' specified in driven properties but running with external elasticsearch, ignored", curName);
                    }
                }
            } catch (Exception e) {
                // An exception here ends the check early, skipping the remaining fields and the
                // derived index keys.
                LOG.error("annotated field not accessible", e);
            }
        }
    }

    /**
     * Returns the internal list itself, so changes made by a caller change what resolveSubset
     * iterates.
     */
    public List<String> getAllConfigNames() {
        return this.allConfigNames;
    }

    /**
     * Builds driven.storage.index.<index>.shards with a default of 3; a non-numeric value makes
     * parseInt throw NumberFormatException.
     */
    public int getIndexShards(String index) {
        if (index == null || index.isEmpty()) {
            throw new IllegalArgumentException("index may not be null");
        }
        return Integer.parseInt(getProp(STORAGE_INDEX + index + SHARDS, "3"));
    }

    /**
     * Uses the same key scheme with the .replicas suffix and a default of 0.
     */
    public int getIndexReplicas(String index) {
        if (index == null || index.isEmpty()) {
            throw new IllegalArgumentException("index may not be null");
        }
        return Integer.parseInt(getProp(STORAGE_INDEX + index + REPLICAS, "0"));
    }

    /**
     * A value that is not an exact constant name of IndexNameFormat makes valueOf throw
     * IllegalArgumentException. The default is the FAT constant's name.
     */
    public TimeBasedIndex.IndexNameFormat getIndexNameFormat(String index) {
        return TimeBasedIndex.IndexNameFormat.valueOf(getProp(STORAGE_INDEX + index + NAMEFORMAT, TimeBasedIndex.IndexNameFormat.FAT.name()));
    }

    public String getAWSAutoAttributes() {
        return getProp(STORAGE_CLOUD_NODE_AUTO_ATTRIBUTES, null);
    }

    /**
     * The fallback key AWS_ACCESS_KEY_ID is also resolved through getProp, so it comes from loaded
     * properties or a Java system property, not the process environment. Example: with only
     * -DAWS_ACCESS_KEY_ID=k set, the result is k.
     */
    public String getAwsAccessKey() {
        return getProp(AWS_ACCESSKEY, getProp("AWS_ACCESS_KEY_ID", null));
    }

    /**
     * Same two-step lookup as getAwsAccessKey, with AWS_SECRET_KEY as the fallback key.
     */
    public String getAwsSecretKey() {
        return getProp(AWS_SECRETKEY, getProp("AWS_SECRET_KEY", null));
    }

    public String getAwsRegion() {
        return getProp(AWS_REGION, "us-east-1");
    }

    /**
     * Boolean.valueOf gives true only for "true" in any case, so a value such as "yes" or "1"
     * selects external storage. The default is true.
     */
    public boolean isEsRunLocal() {
        return Boolean.valueOf(getProp(STORAGE_RUNLOCAL, "true"));
    }

    public boolean getESHttpEnabled() {
        return Boolean.valueOf(getProp(STORAGE_HTTP_ENABLE, "true"));
    }

    public String getESHttpPortRange() {
        return getProp(STORAGE_HTTP_PORT_RANGE, "9200-9300");
    }

    public String getESTransportPortRange() {
        return getProp(STORAGE_TRANSPORT_PORT_RANGE, "9300-9400");
    }

    public boolean getESHttpCORSEnabled() {
        return Boolean.valueOf(getProp(STORAGE_HTTP_CORS_ENABLE, "false"));
    }

    /**
     * Defaults to a driven directory under servletContainerBase, e.g. /opt/tomcat/driven when
     * catalina.base is /opt/tomcat.
     */
    public String getESPath() {
        return getProp(STORAGE_DATA_PATH, FilenameUtils.normalize(servletContainerBase + "/driven"));
    }

    public String getESClusterName() {
        return getProp(STORAGE_CLUSTER_NAME, "driven");
    }

    public String getESUnicastHosts() {
        return getProp(STORAGE_HOSTS, "localhost");
    }

    /**
     * Depends on the discovery unicast hosts key, not on driven.storage.hosts, which
     * getESUnicastHosts reads. A missing or blank value counts as disabled.
     */
    public boolean isESUnicastEnabled() {
        return DrivenProps.notEmpty(getUnicastDiscoveryHosts());
    }

    public String getESIndexBufferSize() {
        return getProp(STORAGE_INDEX_BUFFER_SIZE, "50%");
    }

    /**
     * True only when the discovery groups resolve to a non-blank value; that key has no default.
     */
    public boolean isESEC2DiscoveryEnabled() {
        return DrivenProps.notEmpty(getESEC2DiscoveryGroups());
    }

    public String getESEC2DiscoveryGroups() {
        return getProp(STORAGE_CLUSTER_DISCOVERY_GROUPS, null);
    }

    public String getHostType() {
        return getProp(STORAGE_CLUSTER_DISCOVERY_HOST_TYPE, "private_ip");
    }

    public String getAvailabilityZones() {
        return getProp(STORAGE_CLUSTER_DISCOVERY_AVAILABILITY_ZONES, null);
    }

    public String getUseAnyGroup() {
        return getProp(STORAGE_CLUSTER_DISCOVERY_ANY_GROUP, "false");
    }

    public String getPingTimeout() {
        return getProp(STORAGE_CLUSTER_DISCOVERY_PING_TIMEOUT, "3s");
    }

    /**
     * Returned as a String with a default of "2"; no numeric check is made.
     */
    public String getMinMasterNodes() {
        return getProp(STORAGE_CLUSTER_DISCOVERY_MIN_MASTER_NODES, "2");
    }

    public String getUnicastDiscoveryHosts() {
        return getProp(STORAGE_CLUSTER_DISCOVERY_UNICAST_HOSTS, null);
    }

    public String getStorageFieldDataCacheSize() {
        return getProp(DrivenProps.STORAGE_FIELDDATA_CACHE_SIZE, null);
    }

    public String getStorageFieldDataCacheExpires() {
        return getProp(DrivenProps.STORAGE_FIELDDATA_CACHE_EXPIRES, null);
    }

    public boolean getRequiresHttpSessionEnabled() {
        return Boolean.valueOf(getProp(DRIVEN_HTTP_SESSION_REQUIRED, "false"));
    }

    public boolean getHttpCacheControlEnabled() {
        return Boolean.valueOf(getProp(HTTP_CACHE_CONTROL_ENABLED, "false"));
    }

    public long getHttpCacheControlMaxAge() {
        return Long.valueOf(getProp(HTTP_CACHE_CONTROL_MAX_AGE, "604800"));
    }

    /**
     * False for a missing or blank loaded value, since getProp replaces it with the null default.
     * A -D argument with an empty value, however, returns an empty string and makes this true.
     */
    public boolean hasCookieDomain() {
        return getHttpCookieDomain() != null;
    }

    public String getHttpCookieDomain() {
        return getProp(HTTP_COOKIE_DOMAIN, null);
    }

    public String getHttpCookieName() {
        return getProp(HTTP_COOKIE_NAME, "JSESSIONID");
    }

    public String getHttpUrl() {
        return getProp(HTTP_URL, "http://localhost:8080");
    }

    public String getForumUrl() {
        return getProp(FORUM_URL, "https://forums.driven.io");
    }

    /**
     * Integer.valueOf throws NumberFormatException on a non-numeric value, as do the other numeric
     * getters here.
     */
    public Integer getHttpSessionIntervalSeconds() {
        return Integer.valueOf(getProp(HTTP_SESSION_INTERVAL_SECONDS, "3600"));
    }

    public String getSMTPHost() {
        return getProp(SMTP_HOST, null);
    }

    public Integer getSMTPPort() {
        return Integer.valueOf(getProp(SMTP_PORT, "25"));
    }

    public String getSMTPUsername() {
        return getProp(SMTP_USERNAME, null);
    }

    public String getSMTPPassword() {
        return getProp(SMTP_PASSWORD, null);
    }

    public String getSMTPFrom() {
        return getProp(SMTP_FROM, null);
    }

    /**
     * Enabled by default; once set, any value other than "true" (ignoring case) disables it.
     */
    public Boolean getTLSEnabled() {
        return Boolean.valueOf(getProp(SMTP_TLS, "true"));
    }

    public Boolean getSMTPEnabled() {
        return Boolean.valueOf(getProp(SMTP_ENABLED, "false"));
    }

    /**
     * Has no default, so an unset key gives an empty list rather than null.
     */
    public List<String> getSMTPBcc() {
        return getPropList(SMTP_BCC, null);
    }

    public Integer getWebMessagingThreadsNum() {
        return Integer.valueOf(getProp(WEB_MSG_THREADS_NUM, "25"));
    }

    public Integer getWebMessagingConnectionsTotal() {
        return Integer.valueOf(getProp(WEB_MSG_HTTP_CONNECTION_NUM_TOTAL, "50"));
    }

    public Integer getWebMessagingConnectionsPerRoute() {
        return Integer.valueOf(getProp(WEB_MSG_HTTP_CONNECTION_NUM_PER_ROUTE, "10"));
    }

    public Boolean getWebMessagingEnabled() {
        return Boolean.valueOf(getProp(WEB_MSG_ENABLED, "true"));
    }

    public Boolean getJournalEnabled() {
        return Boolean.valueOf(getProp(DrivenProps.JOURNAL_ENABLED, "false"));
    }

    /**
     * The default directory is logs under servletContainerBase.
     */
    public String getJournalDir() {
        return getProp(DrivenProps.JOURNAL_DIR, FilenameUtils.normalize(servletContainerBase + "/logs"));
    }

    public Boolean getArchiveEnabled() {
        return Boolean.valueOf(getProp(DrivenProps.ARCHIVE_ENABLED, "false"));
    }

    public Boolean getArchiveRetentionS3Enabled() {
        return Boolean.valueOf(getProp(DrivenProps.ARCHIVE_RETENTION_S3_ENABLED, "false"));
    }

    public String getArchiveRetentionS3Bucket() {
        return getProp(DrivenProps.ARCHIVE_RETENTION_S3_BUCKET, null);
    }

    public Boolean getArchiveRetentionLocalDelete() {
        return Boolean.valueOf(getProp(DrivenProps.ARCHIVE_RETENTION_LOCAL_DELETE, "false"));
    }

    public Boolean isAuditEnabled() {
        return Boolean.valueOf(getProp(DrivenProps.SYSTEM_ENABLE_AUDIT, "false"));
    }

    public Boolean isCloud() {
        return Boolean.valueOf(getProp(DrivenProps.CLOUD, "false"));
    }

    public Boolean isGraphiteMonitoringEnabled() {
        return Boolean.valueOf(getProp(DrivenProps.MONITORING_GRAPHITE_ENABLED, "false"));
    }

    public String getGraphiteMonitoringHostname() {
        return getProp(DrivenProps.MONITORING_GRAPHITE_HOST_NAME, "localhost");
    }

    public Integer getGraphiteMonitoringHostPort() {
        return Integer.valueOf(getProp(DrivenProps.MONITORING_GRAPHITE_HOST_PORT, "2003"));
    }

    public String getMonitoringPrefix() {
        return getProp(DrivenProps.MONITORING_PREFIX, "driven");
    }

    public Boolean isJMXMonitoringEnabled() {
        return Boolean.valueOf(getProp(DrivenProps.MONITORING_JMX_ENABLED, "false"));
    }

    public Boolean isElasticsearchMonitoringEnabled() {
        return Boolean.valueOf(getProp(DrivenProps.MONITORING_ELASTICSEARCH_ENABLED, "false"));
    }

    /**
     * Falls back to the discovery unicast hosts, which have no default themselves, so the result
     * can be null.
     */
    public String getElasticsearchMonitoringHosts() {
        return getProp(DrivenProps.MONITORING_ELASTICSEARCH_HOSTS, getUnicastDiscoveryHosts());
    }

    public long getFlowRenderSliceSampleThreshold() {
        return Long.valueOf(getProp(RENDER_FLOW_SLICE_SAMPLE_THRESHOLD, "-1"));
    }

    public int getFlowSlicesExclusionThreshold() {
        return Integer.valueOf(getProp(RENDER_FLOW_SLICE_EXCLUDE_THRESHOLD, "50000"));
    }

    /**
     * Requires the key to be present and production mode to be absent. The key's value is never
     * read, so -Ddriven.devmode=false still counts, because the constructor stores any such system
     * property as true.
     */
    @Deprecated
    public Boolean isDevMode() {
        return properties.containsKey(DEV_MODE) && !isProductionMode();
    }

    /**
     * Checks only for the key in the merged values. driven.productionmode=false in the file still
     * enables it, while a -D argument alone does not, because system properties are not copied in.
     */
    public Boolean isProductionMode() {
        return properties.containsKey(PRODUCTION_MODE);
    }


    public String getMessagingProtocolVersion() {
        return VersionUtil.getMessagingProtocolVersion();
    }

    /**
     * Returns the same value as getMessagingProtocolVersion.
     */
    public String getServerVersion() {
        return VersionUtil.getMessagingProtocolVersion();
    }

    public Boolean isSkipUpdateCheck() {
        return Boolean.valueOf(getProp(DrivenProps.SKIP_UPDATE_CHECK, "false"));
    }

    public Long getMonitoringIntervalSeconds() {
        return Long.valueOf(getProp(DrivenProps.MONITORING_REPORTING_INTERVAL, "60"));
    }

    public String getSystemUserName() {
        return getProp(DrivenProps.SYSTEM_USER, null);
    }

    public Boolean useHostIdentifier() {
        return Boolean.valueOf(getProp(DrivenProps.USE_HOST_IDENTIFIER, "true"));
    }

    public String getBackupRepositoryName() {
        return getProp(DrivenProps.BACKUP_REPOSITORY_NAME, null);
    }

    public String getBackupRepositoryType() {
        return getProp(DrivenProps.BACKUP_REPOSITORY_TYPE, null);
    }

    public String getBackupPath() {
        return getProp(DrivenProps.BACKUP_REPOSITORY_PATH, "snapshots");
    }

    public String getBackupRepositoryBucket() {
        return getProp(DrivenProps.BACKUP_REPOSITORY_BUCKET, null);
    }

    public String getBackupRepositoryRegion() {
        // Falls back to getAwsRegion, so with neither key set the result is us-east-1.
        return getProp(DrivenProps.BACKUP_REPOSITORY_REGION, getAwsRegion());
    }

    public String getEsErrorHandlingStrategy() {
        return getProp(DrivenProps.ES_ERROR_HANDLING_STRATEGY, "log");
    }

    public Boolean allowESMismatch() {
        return Boolean.valueOf(getProp(DrivenProps.ALLOW_ES_MISMATCH, "false"));
    }

	public long getSystemStatusTimeout(){
        return Long.valueOf(getProp(DrivenProps.SYSTEM_STATUS_TIMEOUT, "31000")); //31s
    }

	public Boolean reindexUsesFlush() {
		return Boolean.valueOf(getProp(DrivenProps.REINDEX_FLUSH, "true"));
	}

	public Integer reindexScrollSize() {
		return Integer.valueOf(getProp(DrivenProps.REINDEX_SCROLL_SIZE, "500"));
	}

	public Long reindexWaitMinutes() {
		return Long.valueOf(getProp(DrivenProps.REINDEX_WAIT_MINUTES, "300"));
	}

	public Boolean isForceReindexSet() {
		return Boolean.valueOf(getProp(DrivenProps.REINDEX_FORCE, "false"));
	}

	public Boolean isBlocklReindexSet() {
		return Boolean.valueOf(getProp(DrivenProps.REINDEX_BLOCK, "false"));
	}

    /**
     * Collects into a TreeSet, so entries come back sorted and duplicates collapse; the loop
     * removes blank items, e.g. "png, css,,png" gives [css, png].
     */
    public Set<String> getExpiresTypes(){
        Set<String> allTypes = new TreeSet<String>();
        allTypes.addAll(getPropList(EXPIRES_TYPES, "gif,ico,jpg,jpeg,png,html,js,svg,swf,css"));
        Iterator<String> itr = allTypes.iterator();
        while(itr.hasNext()) {
            String curType = itr.next();
            if (curType == null || curType.trim().length() == 0) {
                itr.remove();
            }
        }
        return allTypes;
    }

    public boolean isExpiresEnabled() {
        return Boolean.valueOf(getProp(EXPIRES_ENABLED, "true"));
    }

    public long getExpiresDelta(){
        //(30 days, in milliseconds)
        return Long.valueOf(getProp(EXPIRES_DELTA, "2592000000"));
    }

    public Boolean blockOnBulkInsert(){
        return Boolean.valueOf(getProp(ES_BULK_INSERT_BLOCKING, "false"));
    }

    public boolean getApiKeyRequired() {
        return Boolean.valueOf(getProp(API_KEY_REQUIRED_ON_UPLOAD, "false"));
    }

    public Properties getPropertySources(){
        return this.propertySources;
    }

    /**
     * The key is driven.visibility.rule.<role>, e.g. role admin gives
     * driven.visibility.rule.admin. Such runtime keys are not in the config name list.
     */
    public String getAccessRule(String role){
        String curProp = String.format("%s.%s", DrivenProps.ACCESS_RULE, role);
        return getProp(curProp, null);
    }

    public Boolean getAppsVisibilityDefault() {
        return Boolean.valueOf(getProp(APPS_VISIBILITY_DEFAULT, "true"));
    }

    public Boolean getAppsVisibilityTeamConfigEnabled() {
        return Boolean.valueOf(getProp(APPS_VISIBILITY_TEAM_CONFIG, "false"));
    }

    public Boolean getAppsDiscoverabilityDefault() {
        return Boolean.valueOf(getProp(APPS_DISCOVERABILITY_DEFAULT, "false"));
    }

    public Boolean getAppsDiscoverabilityTeamConfigEnabled() {
        return Boolean.valueOf(getProp(APPS_DISCOVERABILITY_TEAM_CONFIG, "false"));
    }

    public Boolean getCreateAccountOnEmailInvite(){
        return Boolean.valueOf(getProp(ACCOUNT_CREATION_ON_INVITE_BY_EMAIL, "false"));
    }

    public Boolean getAccountLookupListEnabled() {
        return Boolean.valueOf(getProp(ACCOUNT_LOOKUP_ENABLED, "true"));
    }

    public int getWeekStartsOnDay() {
        return Integer.valueOf(getProp(WEEK_STARTS_ON_DAY, "0"));
    }

    public String getESBootstrapMlockall() {
        return getProp(STORAGE_BOOTSTRAP_MLOCKALL, "true");
    }
    public String getAuthenticationRealms(){
        return getProp(ACCOUNT_AUTH_REALMS, "internal");
    }

    public String getLdapUserDNTemplate(){ return getProp(EXTERNAL_LDAP_USER_DN_TEMPLATE, null); }
    public String getLdapSearchBaseDn(){ return getProp(EXTERNAL_LDAP_SEARCH_BASE_DN, null); }
    public String getLdapUsernameAttribute(){ return getProp(EXTERNAL_LDAP_USERNAME_ATTRIBUTE, null); }
    public String getLdapEmailAttribute(){ return getProp(EXTERNAL_LDAP_EMAIL_ATTRIBUTE, null); }
    public String getLdapOUAttribute(){ return getProp(EXTERNAL_LDAP_OU_ATTRIBUTE, null); }

    /**
     * Instance fields rather than static ones, so initConfigList leaves them out of the config
     * name list. Each %s is filled with a tolerance id.
     */
    final String PROTOCOL_TOLERANCE_NAMES = "driven.protocol.tolerance.names";
    final String PROTOCOL_TOLERANCE_MATCH = "driven.protocol.tolerance.%s.match";
    final String PROTOCOL_TOLERANCE_SERVER_ACTION = "driven.protocol.tolerance.%s.server";
    final String PROTOCOL_TOLERANCE_PLUGIN_ACTION = "driven.protocol.tolerance.%s.plugin";

    public List<String> getProtocolToleranceNames(){
        return getPropList(PROTOCOL_TOLERANCE_NAMES, null);
    }

    /**
     * Id "x" gives driven.protocol.tolerance.x.match, whose value is split on commas.
     */
    public List<String> getProtocolToleranceMatchStrings(String curToleranceID){
        String curProp = String.format(PROTOCOL_TOLERANCE_MATCH, curToleranceID);
        return getPropList(curProp, null);
    }

    public String getProtocolToleranceServerAction(String curToleranceID){
        String curProp = String.format(PROTOCOL_TOLERANCE_SERVER_ACTION, curToleranceID);
        return getProp(curProp, null);
    }

    public String getProtocolTolerancePluginAction(String curToleranceID){
        String curProp = String.format(PROTOCOL_TOLERANCE_PLUGIN_ACTION, curToleranceID);
        return getProp(curProp, null);
    }

    public List<String> getCoordinationHosts() {
        return getPropList(COORDINATION_HOSTS, null);
    }

    public Integer getCoordinationInitialPort() {
        return Integer.valueOf(getProp(COORDINATION_PORT_INITIAL, "5701"));
    }

    public Integer getCoordinationPortCount() {
        return Integer.valueOf(getProp(COORDINATION_PORT_COUNT, "100"));
    }

    public String getNodeName() {
        return getProp(DRIVEN_NODE_NAME, null);
    }

    /**
     * Resolves a property value. A Java system property with the same key takes
     * precedence; otherwise the loaded value is used, falling back to the default
     * when it is missing or blank.
     *
     * @param key the key to return a value for
     * @param defaultValue the value used when no non-blank value is loaded
     * @return the resolved value, possibly null
     */
    private String getProp(String key, String defaultValue) {
        // Properties.getProperty returns the default both when the key is absent and when its
        // stored value is not a String.
        String value = properties.getProperty(key, defaultValue);
        // A blank loaded value is treated like a missing one, e.g. "  " in the file yields the
        // default.
        value = notEmpty(value) ? value : defaultValue;
        // A -D argument overrides even a non-blank loaded value, and it is returned as is, even
        // when blank.
        return System.getProperty(key, value);
    }

    /**
     * Example: "a, b,,c" gives [a, b, "", c], while String.split drops trailing empty strings, so
     * "a,b," gives [a, b]. A null resolved value gives an empty list.
     */
    private List<String> getPropList(String key, String defaultValue) {
        String prop = getProp(key, defaultValue);
        List<String> result = new ArrayList<String>();
        if (prop == null) {
            return result;
        }
        String[] props = prop.split(",");
        for (String valueItem : props) {
            result.add(valueItem.trim());
        }
        return result;
    }

    /**
     * Only keys from allConfigNames are tried, so runtime-built keys such as per-role access rules
     * never appear. Values come through getProp, so -D overrides are reflected and blank results
     * are dropped.
     */
    public Map<String, String> resolveSubset(String keyPrefix) {
        Map<String, String> result = new HashMap<String, String>();

        for (String key : allConfigNames) {
            if (key != null && key.startsWith(keyPrefix)) {
                String value = getProp(key, null);
                if (notEmpty(value)) {
                    result.put(key, value);
                }
            }
        }

        return result;
    }

    /**
     * Iterates the merged properties instead, so runtime-built keys loaded from the file or
     * constructor are included, while keys set only by -D are not. For an included key, a -D value
     * still overrides. The cast assumes every key is a String.
     */
    public Map<String, String> resolvePropertiesSubset(String keyPrefix) {
        Map<String, String> result = new HashMap<String, String>();

        for (Object keyObj : properties.keySet()) {
            String key = (String) keyObj;
            if (key != null && key.startsWith(keyPrefix)) {
                String value = getProp(key, null);
                if (notEmpty(value)) {
                    result.put(key, value);
                }
            }
        }

        return result;
    }

    /**
     * A whitespace-only string counts as empty.
     */
    public static boolean notEmpty(String value) {
        return !(value == null || value.trim().isEmpty());
    }

    /**
     * A failure on close is ignored; by then the values have already been merged or abandoned.
     */
    private void closeSafe(FileReader inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            //nothing to do
        }
    }

    /**
     * RUNTIME retention lets isAnnotationPresent see the annotation through reflection. Declared
     * without an access modifier, it is usable only within this package.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    @interface LocalStorageConfig {

    }
}
