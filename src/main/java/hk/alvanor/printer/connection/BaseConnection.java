/*
 * Runs one print job on a background task and reports a single status code. A subclass's
 * doInBackground opens its link and calls executeCommand. executeCommand streams the command
 * through the subclass's write, splices each converted bitmap in at its byte position, then takes
 * the printer's reply from readResult. onPostExecute passes the final shared status to
 * resultReceiver.
 */
package hk.alvanor.printer.connection;

import android.os.AsyncTask;

import hk.alvanor.printer.graphics.BitmapInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

abstract class BaseConnection extends AsyncTask<byte[], Void, Boolean> {
  private static final String TAG = "BaseConnection";
  public ResultReceiver resultReceiver = null;
  /**
   * Kept as the reported result when executeCommand never runs, for example when a link fails to
   * connect.
   */
  int status = ResultReceiver.Result.ERROR_CONNECTION_TIMEOUT;
  private List<BitmapInfo> mBitmapInfoList = new ArrayList<>();
  boolean isConnected;

  @Override
  protected void onPostExecute(Boolean aBoolean) {
    if (resultReceiver != null) {
      resultReceiver.onConnectionFinished(status);
    }
  }

  public void setBitmapInfoList(List<BitmapInfo> infoList) {
    mBitmapInfoList = infoList;
  }

  /**
   * Write command to printer
   *
   * @param command command should be written to printer
   */
  abstract void write(byte[] command) throws IOException;

  /**
   * Read result status returned by printer
   *
   * @return result status
   */
  abstract int readResult() throws InterruptedException, IOException;

  /**
   * Bitmap positions must be ascending and no larger than command.length, or copyOfRange throws.
   * Example: a bitmap at position 40 in a 100-byte command, with 25,000 image bytes, is sent as
   * command[0..40), then three packets with 50 ms pauses, a 250 ms wait, then command[40..100).
   */
  void executeCommand(byte[]... params) {
    byte[] command = params[0];
    isConnected = true;
    status = ResultReceiver.Result.SUCCESS_NO_RESULT_RETURNED;
    try {
      write(new byte[]{});
      if (this instanceof Ethernet && ((Ethernet) this).isProbe()) {
        write(new byte[]{});
      } else {
        int start = 0;
        for (int i = 0; i < mBitmapInfoList.size(); i++) {
          BitmapInfo bitmapInfo = mBitmapInfoList.get(i);
          // Blocks this background thread until the bitmap's conversion has ended either way.
          while (!bitmapInfo.isConversionFinished() && !bitmapInfo.isCancelled()) {
            sleep(100);
          }
          // A cancelled bitmap leaves start unchanged, so its slice of command goes out with the
          // next segment.
          if (!bitmapInfo.isCancelled()) {
            int position = bitmapInfo.getBytePosition();
            write(Arrays.copyOfRange(command, start, position));
            byte[] bitmapCommand = bitmapInfo.getCommand();
            final int PACKET_SIZE = 10 * 1024;
            for (int j=0; j<bitmapCommand.length; j+=PACKET_SIZE) {
              write(Arrays.copyOfRange(bitmapCommand, j, Math.min(j + PACKET_SIZE, bitmapCommand.length)));
              sleep(50);
            }
            long sleepTime = bitmapCommand.length / 100;
            sleep(sleepTime);
            start = position;
          }
        }
        if (command.length > start) {
          byte[] trunk = Arrays.copyOfRange(command, start, command.length);
          write(trunk);
        }

        // Sent after all print data so that readResult can wait for the printer's reply byte.
        write(new byte[]{0x10, 0x04, 0x04});

      }
      status = readResult();
    } catch (IOException ignore) {
      status = ResultReceiver.Result.ERROR_CONNECTION_LOST;
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  void sleep(long time) throws InterruptedException {
    Thread.sleep(time);
  }

}
