import java.io.IOException;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;

/**
 * Online-mode timer task. While idle is set it counts ticks in idleTicks: odd steps do
 * nothing and steps past 2 fire News.offlineCommand on the main canvas. Other ticks download the
 * structure (or, with an offer text, the article list), cache it in struct.txt, and fetch the
 * ticker text when the ticker is enabled.
 */
class StructFetchTask extends TimerTask {
  private final News owner;

  StructFetchTask(News owner) {
    this.owner = owner;
  }


  public void run() {
    // Read once so every branch of this tick sees the same fastMode value.
    int fastOn = NewsScreen.fastMode;
    // Cancel this task if we've left online mode
    if (!NetworkClient.onlineMode) {
      this.cancel();
      return;
    }

    // Advance the idleTicks counter
    if (News.idle) {
      // While idle is set, ticks cycle: 1 skips, 2 fetches, 3 skips, 4 fires offlineCommand
      // and resets. With fastOn the step is forced to 0, so every tick fetches.
      ++News.idleTicks;
      if (fastOn != 0) {
        News.idleTicks = 0;
      }
    } else {
      News.idleTicks = 0;
    }

    // Odd steps skip the fetch
    if (News.idleTicks % 2 == 1) return;

    // Past step 2, fire offlineCommand on the main canvas and start counting again
    if (News.idleTicks > 2) {
      owner.mainCanvas.commandAction(News.offlineCommand, null);
      News.idleTicks = 0;
      return;
    }

    // Another fetch is still running
    if (owner.reportsScreen.fetching) return;

    // Mark the fetch as running
    owner.reportsScreen.fetching = true;

    try {
      // Breaking out of this block skips the remaining structure and article steps, but not the
      // ticker refresh.
      fetch: {
        if (News.offerText == null) {
          Response resp = owner.network.sendRequest(owner.reportsScreen.structUrl.toString(), false);
          int code = resp.responseCode;
          if (code != 200) {
            break fetch;
          }
          String bodyStr = new String(resp.body);
          if (bodyStr.length() <= 0 || bodyStr.startsWith("ERROR")) {
            break fetch;
          }
          News.latestStructure = bodyStr;
          Storage.deleteStore("struct.txt");
          String writeErr = Storage.writeRecord("struct.txt", bodyStr.getBytes());
          if (writeErr != null) {
            // A failed cache write only raises an alert; the fetched structure is still parsed.
            owner.showAlert(AppConfig.getString("err.info"), AppConfig.getString("err.write_struct") + writeErr, AlertType.INFO);
          }
          owner.reportsScreen.parseStructure(bodyStr, true);
          // After the structure, the article list is only fetched when fastOn is set
          if (fastOn == 0) {
            break fetch;
          }
        }

        // Failures in the article fetch are swallowed so they never skip the ticker refresh.
        try {
          Response hr = owner.network.sendRequest(owner.reportsScreen.headlinesUrl.toString(), false);

          if (hr.responseCode == 200) {
            String htxt = new String(hr.body);
            if (htxt.length() > 0 && !htxt.startsWith("ERROR")) {
              owner.reportsScreen.parseArticles(htxt, false);
              // Cache the updated structure
              Storage.deleteStore("struct.txt");
              String serialized = owner.reportsScreen.serializeStructure();
              String writeErr2 = Storage.writeRecord("struct.txt", serialized.getBytes());
              if (writeErr2 != null) {
                owner.showAlert(AppConfig.getString("err.info"), AppConfig.getString("err.write_struct") + writeErr2, AlertType.INFO);
              }
            }
          }
        } catch (Throwable ignored) {}
      }

      // Ticker refresh: copy the fetched body into the ticker text
      if (AppConfig.tickerActive) {
        Response tr = owner.network.sendRequest(owner.reportsScreen.tickerUrl.toString(), false);
        if (tr.responseCode == 200) {
          // A non-200 response leaves the current ticker text unchanged.
          owner.reportsScreen.setTickerText(new String(tr.body));
        }
      }
    } catch (IOException e) {
      // Failures are ignored.
    } catch (Throwable t) {
      // Failures are ignored.
    }

    // Release the guard and set idle
    owner.reportsScreen.fetching = false;
    // Set by every tick that gets this far, so later ticks follow the step cycle above.
    News.idle = true;
  }
}
