/*
 * Streams the journal line by line into a temp gzip file in the output directory. The temp file is
 * closed once the uncompressed byte count reaches the limit or the input ends, then moved to the
 * next free numbered name. The returned list holds the fragments in write order, and the source
 * file is left in place.
 */
package driven.server.journal;

import driven.common.util.io.NullEatingFilterInputStream;
import driven.common.util.logging.DrivenLogger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;

/**
 * Split a journal file into GZIP fragments. A fragment is closed once the bytes written to it
 * reach <code>maxBytes</code>, so a line exceeding <code>maxBytes</code> ends a fragment on its own.
 * 
 * Normal case is that several lines are written to disk for each fragment.
 */
public class FileSplitter
{
    final File file;
    /**
     * 1024 * 1024 * 100 is 104,857,600 bytes, computed in int and widened to long.
     */
    final long DEFAULT_MAX_BYTES = 1024 * 1024 * 100; // 100 MB
    final long maxBytes;
    final File outputDir;

    public FileSplitter(File file)
    {
        this.file = file;
        this.maxBytes = DEFAULT_MAX_BYTES;
        // By default, fragments go beside the input file.
        this.outputDir = file.getParentFile();
    }

    public FileSplitter(File file, File outputDir)
    {
        this.file = file;
        this.maxBytes = DEFAULT_MAX_BYTES;
        this.outputDir = outputDir;
    }

    public FileSplitter(File file, long maxBytes, File outputDir)
    {
        this.file = file;
        this.maxBytes = maxBytes;
        this.outputDir = outputDir;
    }

    public File getFile()
    {
        return file;
    }

    public Collection<File> splitZip() throws IOException
    {
        final List<File> files = new ArrayList<>();

        LineIterator lineIterator = IOUtils.lineIterator(new NullEatingFilterInputStream(new FileInputStream(file)), "UTF-8");
        try
        {
            int counter = 0;
            long written = 0L;

            File currentFile = null;
            BufferedWriter writer = null;
            while (lineIterator.hasNext())
            {
                // The temp file is opened lazily, so an empty input creates no fragment and an
                // empty list is returned.
                if (currentFile == null)
                {
                    currentFile = File.createTempFile("archive", "temp", outputDir);
                    writer = openWriter(currentFile);
                }

                final String line = lineIterator.next();
                // Counts the line's bytes in the platform default charset, excluding the newline
                // and before compression. With maxBytes 10 and 4-byte lines, the count reaches 12
                // after the third line, which closes that fragment.
                written += (long) line.getBytes().length;

                writer.write(line);
                writer.newLine();

                // The last line always falls through, so the final fragment is closed even when it
                // is below the limit.
                if (written < maxBytes && lineIterator.hasNext())
                {
                    continue;
                }

                if (writer != null)
                {
                    writer.flush();
                    // Closing finishes the gzip stream, which must happen before the file is
                    // moved.
                    writer.close();
                }

                if (currentFile != null)
                {
                    try
                    {
                        // counter rises by one per fragment, while nextFile skips names already on
                        // disk. If -0000 exists, the first fragment becomes -0001 and the next
                        // search starts again at 1.
                        File archiveFile = nextFile(file, counter++);
                        FileUtils.moveFile(currentFile, archiveFile);
                        files.add(archiveFile);
                    }
                    catch (Exception exception)
                    {
                        // A failed move ends the split with an error; the temp file is kept so
                        // its lines are not lost.
                        DrivenLogger.LOG.error("error moving temp file to archive file", exception);
                        throw new IOException("error moving temp file to archive file", exception);
                    }
                    FileUtils.deleteQuietly(currentFile);
                    currentFile = null;
                    written = 0L;
                }
            }
        }
        finally
        {
            lineIterator.close();
        }
        return files;
    }

    private BufferedWriter openWriter(final File file) throws IOException
    {
        final GZIPOutputStream zip = new GZIPOutputStream(new FileOutputStream(file));
        return new BufferedWriter(new OutputStreamWriter(zip, "UTF-8"));
    }

    private File nextFile(File file, int counter)
    {
        // For input 05-node.log and counter 3, this yields 05-node.log-0003.gz.
        File current = new File(outputDir, String.format("%s-%04d.gz", file.getName(), counter));
        if (!current.exists())
        {
            return current;
        }
        else
        {
            return nextFile(file, counter + 1);
        }
    }
}
