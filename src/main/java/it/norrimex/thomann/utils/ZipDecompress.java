package it.norrimex.thomann.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip archive into a target directory and reports progress to the two download tasks.
 */
public class ZipDecompress
{
    private String zipFile;
    private String location;
    /**
     * The location is joined to entry names by plain string concatenation, so it should end with a
     * separator; "/x/" plus "a/b.png" gives "/x/a/b.png".
     */
    public ZipDecompress(final String zipFile, final String location)
    {
        this.zipFile = zipFile;
        this.location = location;
        dirChecker("");
    }

    /**
     * The count includes directory entries, and directories are created during this pass too.
     */
    private int getZipFileNum()
    {
        FileInputStream fin   = null;
        int             files = 0;

        try
        {
            fin = new FileInputStream(this.zipFile);

            final ZipInputStream zin = new ZipInputStream(fin);
            ZipEntry             ze  = null;

            while ((ze = zin.getNextEntry()) != null)
            {
                files++;
                if(ze.isDirectory())
                    dirChecker(ze.getName());
                else
                    zin.closeEntry();
            }

            zin.close();
            Utils.closeStream(fin);
        }
        catch(final IOException e)
        {
            Log.w(getClass().getName(), String.valueOf(e.getMessage()));
            // Any read error reports zero entries, and unzip then skips extraction.
            files = 0;
            Utils.closeStream(fin);
        }

        return files;
    }

    /**
     * Progress goes out first as (total, 0), then as (-1, completed) after each written file.
     */
    @SuppressWarnings("unchecked")
    public void unzip(final AsyncTask ref)
    {
        final int files = getZipFileNum();
        
        if(ref instanceof DownloadCatalogAsync)
        {
            final ProgressUpdateDetails d = new ProgressUpdateDetails(files, 0);
            ((DownloadCatalogAsync)ref).progressUpdate(d);
        }
        else if(ref instanceof DownloadIconArchiveAsync)
        {
           final ProgressUpdateDetails d = new ProgressUpdateDetails(files, 0);
           ((DownloadIconArchiveAsync)ref).progressUpdate(d);
        }
        
        // Completed counts only written files, so it stays below the total when the archive has
        // directory entries or skipped entries.
        if(files != 0)
        {
            FileInputStream fin = null;
            FileOutputStream fout = null;

            try
            {
                fin = new FileInputStream(this.zipFile);
                final ZipInputStream zin = new ZipInputStream(fin);
                ZipEntry             ze  = null;

                int completed = 0;

                while ((ze = zin.getNextEntry()) != null)
                {
                    if(ze.isDirectory())
                        dirChecker(ze.getName());
                    else
                    {
                        final File outFile = new File(this.location + ze.getName());

                        // Skip entries that would be written outside the target directory
                        if(!outFile.getCanonicalPath().startsWith(new File(this.location).getCanonicalPath() + File.separator))
                        {
                            zin.closeEntry();
                            continue;
                        }

                        fout = new FileOutputStream(outFile);

                        int c = zin.read();
                        while(c != -1)
                        {
                            fout.write(c);
                            c = zin.read();
                        }

                        zin.closeEntry();
                        fout.close();

                        if(ref instanceof DownloadCatalogAsync)
                        {
                            final ProgressUpdateDetails d = new ProgressUpdateDetails(-1, ++completed);
                            ((DownloadCatalogAsync)ref).progressUpdate(d);
                        }
                        else if(ref instanceof DownloadIconArchiveAsync)
                        {
                           final ProgressUpdateDetails d = new ProgressUpdateDetails(-1, ++completed);
                           ((DownloadIconArchiveAsync)ref).progressUpdate(d);
                        }
                    }
                }

                zin.close();
                Utils.closeStream(fin);
            }
            catch(final IOException e)
            {
                Log.w(getClass().getName(), String.valueOf(e.getMessage()));
                Utils.closeStream(fout);
                Utils.closeStream(fin);
            }
        }
    }

    /**
     * Creates missing directories; a failure is only logged and extraction goes on.
     */
    private void dirChecker(final String dir)
    {
        final File f = new File(this.location + dir);

        if(!f.isDirectory())
        {
            final boolean success = f.mkdirs();
            if(success == false)
            {
                Log.e("ZIP", "Cannot create directory");
            }
        }
    }
}
