/*
 * Downloads one URL to one local file on a background thread, reporting progress while it copies
 * and one error string at the end. doInBackground makes the target folder and sends a GET through
 * MelrivexHttpClient with the app's user agent. It then reads Content-Length and Last-Modified,
 * streams the body to disk and stamps the file with the server's date. onProgressUpdate and
 * onPostExecute run on the UI thread and pass results to listeners, which must be set before
 * execute is called. A null result means success; any other string becomes one FileError.
 */
package com.melrivex.pirlview.plugins.Downloader;

import android.os.AsyncTask;
import android.util.Log;

import com.melrivex.pirlview.plugins.Downloader.helpers.FileError;
import com.melrivex.pirlview.plugins.Downloader.helpers.FilePair;
import com.melrivex.pirlview.plugins.Downloader.helpers.OnFinishedListener;
import com.melrivex.pirlview.plugins.Downloader.helpers.OnProgressListener;
import com.melrivex.utils.Web;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class SingleFileDownloadTask extends AsyncTask<FilePair, Long, String> {
  public static final int DOWNLOADING=0;
  public static final int COMPLETE=1;
  /**
   * Used both as the stream buffer size and as the largest chunk a single read can copy, 102400
   * bytes.
   */
  private static final int MAX_BUFFER_SIZE=1024*100;
  private static final String TAG="SingleFileDownloadTask";

  private String source;
  private String destination;
  private OnProgressListener<SingleFileDownloadTask> onProgressListener;
  private OnFinishedListener<SingleFileDownloadTask, FileError[]> onFinishedListener;
  private BufferedOutputStream out;
  private InputStream stream;
  private long downloaded;
  /**
   * Stays -1 when the response has no Content-Length; listeners read this public field to learn
   * the total size.
   */
  public long fileSize = -1;
  /**
   * Filled from the Last-Modified header and falls back to the epoch, so the file is always
   * stamped after the copy.
   */
  private Date theLastModifiedDateWeReadFromTheFile;
  /**
   * The copy loop runs only while this is DOWNLOADING.
   */
  private int status = DOWNLOADING;

  public String getSource() {
    return source;
  }

  @Override
  protected String doInBackground(FilePair... filePairs) {
    // encode any spaces
    try {
      // Only spaces are encoded, so "a b.zip" becomes "a%20b.zip"; other characters reach HttpGet
      // as given.
      source=filePairs[0].source.replaceAll( " ", "%20");
      destination=filePairs[0].destination;
    }
    catch (Exception e)
    {
      Log.e(TAG, e.toString());
      return e.toString();
    }

    String error=null;
    File dest = new File(destination);

    try
    {
      File destdir=dest.getParentFile();
      if ((!destdir.exists()) && (!destdir.mkdirs()))
      {
        error="Can't create the directory " + destdir + " so cannot download file " + source + " to " + destination;
        Log.e(TAG, error);
        return error;
      }

      HttpClient client = new MelrivexHttpClient();

      HttpGet get = new HttpGet(source);

      String userAgent = Web.getUserAgent();
      get.setHeader("User-Agent", userAgent);

      HttpResponse response = client.execute(get);
      StatusLine statusLine = response.getStatusLine();

      // make sure the http request/response worked
      if(statusLine.getStatusCode() >= 400)
      {
        error=statusLine.getStatusCode() + " " + statusLine.getReasonPhrase();
        return error;
      }

      Header fileLength=response.getFirstHeader("Content-Length");
      if (fileLength!=null)
      {
        fileSize = Long.parseLong(fileLength.getValue());
      }
      if (fileSize==-1)
      {
        Log.e(TAG, "Failed to read the content length for the file " + source);
      }

      Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
      if (lastModifiedHeader != null) {
        String lastModifiedString=lastModifiedHeader.getValue();
        try
        {
          // DateUtils accepts the common HTTP date formats; a value it can't read falls back to
          // the epoch.
          theLastModifiedDateWeReadFromTheFile = DateUtils.parseDate(lastModifiedString);
        } catch (DateParseException e) {
          Log.e(TAG, "Failed to parse '" + lastModifiedString + "' as a date");
          theLastModifiedDateWeReadFromTheFile=new Date(0);
        }
        Log.d(TAG,"Last modified on "+theLastModifiedDateWeReadFromTheFile + " " + source);
      }
      if (theLastModifiedDateWeReadFromTheFile==null)
      {
        Log.d(TAG,"Failed to read the last modified date ("+lastModifiedHeader+") for the file " + source);
        theLastModifiedDateWeReadFromTheFile=new Date(0);
      }

      // Passing false truncates any existing file, so a re-download starts from byte zero rather
      // than appending.
      out=new BufferedOutputStream(new FileOutputStream(destination,false),MAX_BUFFER_SIZE);
      stream=new BufferedInputStream(response.getEntity().getContent(),MAX_BUFFER_SIZE);

      byte[] buffer = new byte[MAX_BUFFER_SIZE];
      int read;
      int count=0;
      while (status==DOWNLOADING)
      {
        // Returns fewer bytes than the buffer when little data has arrived; -1 marks the end of
        // the body.
        read=stream.read(buffer);
        if (read==-1)
        {
          break;
        }
        out.write(buffer, 0, read);

        downloaded+=read;
        count++;
        // After every 5 reads (up to 500k) output a progress update
        if (count==5)
        {
          publishProgress(downloaded, fileSize);
          count=0;
        }
        // Returning here still runs the finally block, which closes both streams and deletes the
        // partial file.
        if (isCancelled())
        {
          Log.w(TAG,"User Cancelled");
          error="The user cancelled the download";
          return error;
        }
      }
      // Written before the date is set, since writing the buffered tail later would date the file now.
      out.flush();
      try
      {
        if (theLastModifiedDateWeReadFromTheFile != null)
        {
          Log.d(TAG, "about to set date to " + theLastModifiedDateWeReadFromTheFile + " for " + dest);
          long lastModifiedMillis=theLastModifiedDateWeReadFromTheFile.getTime();
          // A date before 1970 gives negative milliseconds, which setLastModified rejects, so it
          // is clamped to the epoch.
          if (lastModifiedMillis<0)
            lastModifiedMillis=0;
          Date dateFileWasBeforeWeChangedIt=new Date(dest.lastModified());
          if (dest.setLastModified(lastModifiedMillis))
            Log.d(TAG, "date set to " + new Date(dest.lastModified()) + " for '" + dest + "' (was " + dateFileWasBeforeWeChangedIt + ")");
          else {
            // Setting the date failed, so touch the file by changing its length, which sets its time to now
            Log.e(TAG, "Failed to set date " + new Date(dest.lastModified()) + " for '" + dest + "'");
            Log.w(TAG,"Using hack to set time to now..");
            RandomAccessFile raf = new RandomAccessFile( dest, "rw" );
            long origLen = raf.length();
            raf.setLength( origLen+1 );
            raf.setLength( origLen );
            raf.close();
            Log.w(TAG,"Date now set to "+new Date(dest.lastModified()));
          }

        }
      }
      catch (Exception ex)
      {
        Log.i(TAG,"Exception setting the modifided date on a file " + ex.toString());
      }
      // Sends the final total, because the loop reports only every fifth read and the last few
      // reads may be unreported.
      publishProgress(downloaded, fileSize);
    }
    catch (Exception ex)
    {
      // toString() is never null, even for an exception without a message, so the failure is
      // reported.
      error=ex.toString();
    }
    finally
    {
      // The streams are fields so this block can close whichever of them was opened before a
      // failure.
      if (out!=null)
      {
        try
        {
          out.flush();
          out.close();
        }
        catch (IOException e)
        {
          Log.e(TAG,"Failed to close file " + destination);
          e.printStackTrace();
        }
      }
      if (stream!=null)
      {
        try
        {
          stream.close();
        }
        catch (IOException e)
        {
          Log.e(TAG,"Failed to close file " + destination);
          e.printStackTrace();
        }
      }
      // Checked again here because cancellation can also arrive while a request or read is blocked
      // and then throws.
      if (isCancelled())
      {
        Log.i(TAG,"Deleting the part-downloaded file " + destination);
        try
        {
          if (!dest.delete())
          {
            Log.e(TAG, "Deleting the part-downloaded file failed " + destination);
          }
        }
        catch (Exception ex)
        {
          Log.e(TAG, "Deleting the part-downloaded file failed " + destination);
        }
      }
    }

    // Reaching here with null means the whole body was written and closed.
    return error;
  }

  @Override
  protected void onProgressUpdate(Long... values) {
    // Only the byte count reaches the listener; the total is taken from fileSize.
    super.onProgressUpdate(values);
    if (onProgressListener!=null)
      onProgressListener.onProgress(this, values[0]);
  }

  @Override
  protected void onPreExecute() {

  }

  @Override
  protected void onPostExecute(String error) {
    if (onFinishedListener!=null)
    {
      FileError[] errors;
      // Listeners always get an array: empty on success, or one entry pairing the source URL with
      // the message.
      if (error==null) {
        errors = new FileError[]{};
      } else {
        errors = new FileError[]{new FileError(source, error)};
      }
      onFinishedListener.onFinished(this, errors);
    }
  }

  public void setOnProgressListener(OnProgressListener<SingleFileDownloadTask> onProgressListener) {
    this.onProgressListener = onProgressListener;
  }

  public void setOnFinishedListener(OnFinishedListener<SingleFileDownloadTask, FileError[]> onFinishedListener) {
    this.onFinishedListener = onFinishedListener;
  }
}
