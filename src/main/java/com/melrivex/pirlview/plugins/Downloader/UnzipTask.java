/*
 * Extracts every entry of a local zip archive into a destination folder on a background thread.
 * The archive is opened twice: first as a ZipFile only to count its entries, then as a
 * ZipInputStream that is read entry by entry. After each file is written, its share of that count
 * is published as a fraction. A null result means success and any other string becomes one
 * FileError for the archive; cancellation is checked before each entry.
 */
package com.melrivex.pirlview.plugins.Downloader;

import android.os.AsyncTask;

import com.melrivex.pirlview.plugins.Downloader.helpers.FileError;
import com.melrivex.pirlview.plugins.Downloader.helpers.FilePair;
import com.melrivex.pirlview.plugins.Downloader.helpers.OnFinishedListener;
import com.melrivex.pirlview.plugins.Downloader.helpers.OnProgressListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnzipTask extends AsyncTask<FilePair, Double, String> {
  private static final String TAG="UnzipTask";
  private OnProgressListener<UnzipTask> onProgressListener;
  private OnFinishedListener<UnzipTask, FileError[]> onFinishedListener;
  String zipname;

  @Override
  protected String doInBackground(FilePair... filePairs) {
    zipname=filePairs[0].source;
    InputStream fs;
    ZipInputStream zis = null;
    ZipFile zipFile;
    ZipEntry ze;
    String filename;
    // The trailing slash lets entry names be appended directly, as in folder + "docs/a.txt".
    String folder = filePairs[0].destination + "/";
    byte[] buffer = new byte[1024*100];
    int count;
    FileOutputStream fout;
    int NoOfFiles;
    int filenum = 0;

    try {
      zipFile = new ZipFile(zipname);
      // The entry count, directories included, is the denominator for the progress fraction.
      NoOfFiles = zipFile.size();
      zipFile.close();
    } catch (IOException e) {
      return "Zip file not found";
    }
    try {
      fs = new FileInputStream(zipname);

      zis = new ZipInputStream(new BufferedInputStream(fs));
      // The separator is added so that a sibling folder such as "/dest2" does not pass a prefix
      // test against "/dest".
      String folderPath = new File(folder).getCanonicalPath() + File.separator;
      while ((ze = zis.getNextEntry()) != null) {
        if (isCancelled())
          return "Cancelled";
        filename = ze.getName();

        // skip entries that would end up outside the destination folder
        if (!new File(folder + filename).getCanonicalPath().startsWith(folderPath)) {
          continue;
        }

        if (ze.isDirectory()) {
          new File(folder + filename).mkdirs();
          continue;
        }

        // A zip need not list directory entries, so each file's folders are made here.
        new File(folder + filename).getParentFile().mkdirs();
        fout = new FileOutputStream(folder + filename);

        try {
          // The read stops at -1 at the end of the current entry, not at the end of the archive.
          while ((count = zis.read(buffer)) != -1) {
            fout.write(buffer, 0, count);
          }
        } finally {
          fout.close();
        }

        // publish the progress.
        filenum++;
        // For example, the second file of a four-entry archive gives 2/4 = 0.5.
        double fraction=((double) filenum)/NoOfFiles;
        publishProgress(fraction);

        // Moves the stream past whatever remains of this entry before the next getNextEntry call.
        zis.closeEntry();
      }
      zis.close();
      return null;
    } catch (IOException e) {
      e.printStackTrace();
      return "IOException";
    } finally {
      // Also closes the archive when cancelled or when a read or write throws.
      if (zis != null)
        try { zis.close(); } catch (IOException e) {}
    }
  }

  @Override
  protected void onProgressUpdate(Double... values) {
    super.onProgressUpdate(values);
    if (onProgressListener!=null)
      onProgressListener.onProgress(this, values[0]);
  }

  @Override
  protected void onPostExecute(String error) {
    if (onFinishedListener!=null)
    {
      FileError[] errors;
      if (error==null) {
        errors = new FileError[]{};
      } else {
        // The error is reported against the archive path, not against the entry that failed.
        errors = new FileError[]{new FileError(zipname, error)};
      }
      onFinishedListener.onFinished(this, errors);
    }
  }

  public void setOnProgressListener(OnProgressListener<UnzipTask> onProgressListener) {
    this.onProgressListener = onProgressListener;
  }

  public void setOnFinishedListener(OnFinishedListener<UnzipTask, FileError[]> onFinishedListener) {
    this.onFinishedListener = onFinishedListener;
  }
}
