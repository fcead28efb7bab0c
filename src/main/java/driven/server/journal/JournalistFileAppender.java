/*
 * Appends log events to a fixed local file and, at most once a minute, checks whether the
 * hour-based archive target has changed. If it has, the appender moves the file there, splits it
 * into gzip fragments, deletes the whole copy, reopens the local file and fires an asynchronous
 * mediator event. nextFileName names the target for the data now in the local file, while now,
 * nextCheck and the calendar carry timing state between appends.
 */
package driven.server.journal;

import driven.common.util.logging.DrivenLogger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * File appender with hourly rollover into "archivePath":
 * 1. target = archivePath/yyyy/MM/dd/HH-nodeName.log
 * 2. nextCheck is computed to check every minute for passing the hour.
 * 3. The rolled over file is split into GZIP fragments, the intermediate file is deleted
 *    and JournalistEventMediator is signalled.
 */
public class JournalistFileAppender extends FileAppender
{
    /**
     * This GMT calendar is used only to find the next minute; the path formats below use the JVM
     * default time zone.
     */
    private final Calendar cal	= new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.ENGLISH);
    /**
     * Starts in the past so that the first append runs a check.
     */
    private long nextCheck		= System.currentTimeMillis() - 1;
    private Date now			= new Date();
    private String  nextFileName;
    private SimpleDateFormat subPathFormat = new SimpleDateFormat("yyyy/MM/dd");
    private SimpleDateFormat fileFormat = new SimpleDateFormat("HH");
    private String  archivePath;
    private boolean archiveEnabled;
    private String nodeName;

    /**
     * The default constructor does nothing.
     */
    public JournalistFileAppender()
    {
    }

    public JournalistFileAppender(Layout layout, String filename)  throws IOException
    {
        super(layout, filename, true);
        // This constructor activates itself; the no-argument form relies on log4j calling
        // activateOptions after the properties are set.
        activateOptions();
    }

    private void lookupNodeName()
    {
        try
        {
            nodeName = InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e) {  }

        // Falls back to the first seven characters of a random UUID, uppercased, when the lookup
        // fails or yields localhost; the name then differs on each activation.
        if (nodeName == null || nodeName.equals("localhost"))
            nodeName = UUID.randomUUID().toString().substring(0, 7).toUpperCase();
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public void setArchivePath(String archivePath)
    {
        this.archivePath = archivePath;
    }

    public String getArchivePath()
    {
        return archivePath;
    }

    public void setArchiveEnabled(boolean enabled)
    {
        this.archiveEnabled = enabled;
    }

    public boolean isArchiveEnabled()
    {
        return archiveEnabled;
    }

    @Override
    public void activateOptions()
    {
        super.activateOptions();
        lookupNodeName();
        now.setTime(System.currentTimeMillis());

        // A missing file has lastModified 0, which maps to the epoch hour.
        File file = new File(fileName);

        // Determine file target by using the last modification time of the current file.
        nextFileName = computeNextFileName(new Date(file.lastModified()));
    }

    String computeNextFileName(Date date)
    {
        // Without an archive path there is no target, and rollOver returns at once.
        if (getArchivePath() == null)
            return null;
        File archive = new File(getArchivePath());
        // An event at hour 14 yields <archive>/yyyy/MM/dd/14-<node>.log, with the date parts
        // filled in.
        return String.format("%s/%s/%s-%s.log",
                archive.getAbsolutePath(),
                subPathFormat.format(date),
                fileFormat.format(date),
                getNodeName());
    }

    protected void subAppend(LoggingEvent event)
    {
        long n = System.currentTimeMillis();

        if (n >= nextCheck)
        {
            now.setTime(n);
            nextCheck = nextCheckMillis(now);
            try
            {
                rollOver();
            }
            catch(IOException ioe)
            {
                DrivenLogger.LOG.error("rollOver() failed", ioe);
            }
        }

        super.subAppend(event); // use actual local filename always
    }

    void rollOver() throws IOException
    {
        if (getArchivePath() == null)
            return;

        String currentNextFileName = computeNextFileName(now);

        // The same target means the hour has not changed, so the file stays where it is.
        if (currentNextFileName.equals(nextFileName))
            return;

        closeFile();

        File nextFile = new File(nextFileName);

        File targetDir = nextFile.getParentFile();
        if (!targetDir.exists())
            targetDir.mkdirs();

        File target = new File(targetDir, nextFile.getName());
        // An existing target for the same hour and node is replaced.
        if(target.exists())
            target.delete();

        File file = new File(fileName);

        boolean result = file.renameTo(target);
        if (!result)
            DrivenLogger.LOG.error("failed to rename [" + fileName + "] to [" + target.getAbsolutePath() + "].");
        else
        {
            FileSplitter splitter = new FileSplitter(target);
            Collection<File> splits = null;
            try
            {
                splits = splitter.splitZip();
            }
            catch (IOException e)
            {
                DrivenLogger.LOG.error("failed to split [" + target.getAbsolutePath() + "]", e);
            }
            if (splits != null)
            {
                DrivenLogger.LOG.info("created " + splits.size() + " gzip fragments from [" + target.getAbsolutePath() + "]");
                // The renamed whole file is removed only after splitting; if splitting throws, it
                // stays and the rest of rollOver still runs.
                if (!target.delete())
                    DrivenLogger.LOG.error("could not delete intermediate file [" + target.getAbsolutePath() + "]");
            }
        }

        // If the rename failed, the local file is reopened for appending so its data is kept;
        // after a successful rename, it is truncated.
        try
        {
            // This will also close the file. This is OK since multiple
            // close operations are safe.
            setFile(fileName, !result, bufferedIO, bufferSize);
        }
        catch(IOException e)
        {
            errorHandler.error("setFile(" + fileName + ", " + !result + ") call failed.");
        }
        // The target advances even when the rename or split failed, so the next hour change
        // triggers the next rollover.
        nextFileName = currentNextFileName;
        JournalistEventMediator.getInstance().event();
    }

    private long nextCheckMillis(Date now)
    {
        // start of the next minute
        cal.setTime(now);
        // With now at 10:15:42.300, this returns 10:16:00.000, so a check runs at the first append
        // of each minute.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.MINUTE, 1);
        return cal.getTime().getTime();
    }
}
