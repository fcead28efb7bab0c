/*
 * Writes each PutItem as one line of compact JSON to a log4j logger named "journal", whose file
 * appender the constructor sets up once from DrivenProps. If journaling is enabled but the journal
 * directory does not exist, the constructor clears the shared enabled flag and returns early, and
 * journal() then writes nothing. Otherwise the constructor goes on to pick an S3 or no-op retainer
 * and registers it with the event mediator. An invalid directory returns before that registration,
 * so no retainer is set up in that case.
 */
package driven.server.journal;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import driven.common.DrivenProps;
import driven.common.util.StringUtil;
import driven.management.rest.PutItem;
import driven.server.journal.retention.NoOpJournalRetainer;
import driven.server.journal.retention.S3JournalRetainer;

import java.io.File;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

import static driven.common.util.logging.DrivenLogger.LOG;

public class LoggingJournalist implements Journalist {

    public static final String JOURNAL_LOGGER_NAME = "journal";
    /**
     * An slf4j handle on the same logger name that the constructor configures through log4j, so
     * messages logged here reach the journal appender once it is attached.
     */
    private static final org.slf4j.Logger JOURNAL_LOG = org.slf4j.LoggerFactory.getLogger(JOURNAL_LOGGER_NAME);
    private static final ObjectMapper mapper = new ObjectMapper();
    static {
        // With indentation off, each serialized item stays on a single line, which matches the
        // one-record-per-line "%m%n" layout.
        mapper.configure(SerializationFeature.INDENT_OUTPUT, false);
    }
    final DrivenProps props;
    /**
     * Starts from config and may be cleared by the constructor; journal() checks it on every call.
     */
    final AtomicBoolean journalEnabled;
    public static final String JOURNAL_LOG_NAME = "journal.log";
    public static final String ARCHIVE_SUB_DIR = "archive";

    @Inject
    public LoggingJournalist(DrivenProps props) {

        this.props = props;
        this.journalEnabled = new AtomicBoolean(props.getJournalEnabled());

        if (journalEnabled.get()) {
            final String journalDir = props.getJournalDir();
            // The directory must already exist, because it is not created here; returning also
            // skips the retainer registration below.
            if (!new File(journalDir).isDirectory()) {
                LOG.error("!!! invalid journal directory {}, journaling will be disabled", journalDir);
                journalEnabled.set(false);
                return;
            }

            final String journalLogFile = new File(journalDir, JOURNAL_LOG_NAME).getAbsolutePath();
            final String archivePath = new File(journalDir, ARCHIVE_SUB_DIR).getAbsolutePath();
            LOG.info("journal will be written to {}", journalLogFile);

            final JournalistFileAppender journalistFileAppender = new JournalistFileAppender();
            journalistFileAppender.setFile(journalLogFile);
            // Writes only the raw message plus a newline, so each journal line is exactly the JSON
            // of one item.
            journalistFileAppender.setLayout(new PatternLayout("%m%n"));
            journalistFileAppender.setArchivePath(archivePath);
            journalistFileAppender.setArchiveEnabled(props.getArchiveEnabled());
            if (props.getArchiveEnabled()) {
                LOG.info("archive will be written to {}", archivePath);
            } else {
                LOG.info("archiving is not enabled");
            }

            // Applies the options set above; it has to follow every setter so the appender opens
            // with the final file and archive settings.
            journalistFileAppender.activateOptions();

            final org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(JOURNAL_LOGGER_NAME);
            // Clearing old appenders and turning off additivity sends journal lines only to this
            // file and not to parent appenders; level INFO matches the info() calls in journal().
            log4j.removeAllAppenders();
            log4j.addAppender(journalistFileAppender);
            log4j.setAdditivity(false);
            log4j.setLevel(Level.INFO);

        } else {
            LOG.info("journal logging is not enabled");
        }

        // S3 retention needs the bucket, access key and secret key all to be non-empty. Each
        // missing value logs its own error, so two missing values give two errors, and any one of
        // them falls back to the no-op retainer.
        boolean shouldUseS3archiving = props.getArchiveRetentionS3Enabled();

        if (shouldUseS3archiving) {
            if (StringUtil.isEmpty(props.getArchiveRetentionS3Bucket())) {
                LOG.error("S3 archiving enabled but no S3 bucket specified. S3 archiving will not occur");
                shouldUseS3archiving = false;
            }

            if (StringUtil.isEmpty(props.getAwsAccessKey())) {
                LOG.error("S3 archiving enabled but no AWS access key provided. S3 archiving will not occur");
                shouldUseS3archiving = false;
            }

            if (StringUtil.isEmpty(props.getAwsSecretKey())) {
                LOG.error("S3 archiving enabled but no AWS secret key provided. S3 archiving will not occur");
                shouldUseS3archiving = false;
            }
        }

        // set up our journal log retention process
        JournalistEventMediator.getInstance().register(shouldUseS3archiving ? new S3JournalRetainer(props) : new NoOpJournalRetainer(props));

    }

    @Override
    public void journal(Collection<PutItem> items) {

        if (!journalEnabled.get()) {
            return;
        }

        // Each item is serialized and logged separately, and a failure is logged before the loop
        // moves on; with three items and a bad second one, the first and third are still
        // journaled.
        for (final PutItem item : items) {
            try {
                JOURNAL_LOG.info(mapper.writeValueAsString(item));
            } catch (Exception e) {
                LOG.error("!!! error journaling PutItem", e);
            }
        }
    }


}
