import javax.microedition.lcdui.AlertType;

class StartupThread extends Thread {
    private final News news;

    StartupThread(News news) {
        this.news = news;
    }

    public void run() {

        // In online mode the startup data is fetched from the server first.
        if (NetworkClient.onlineMode) {
            news.mainCanvas.fetchStartup();
            if (NewsScreen.tinyScreenMode == 0) return;
        }

        ConfigScreen.refreshMainPage(news.mainCanvas, false);

        // Show an info alert when no content is available:

        if (NewsScreen.articles.size() == 0)
            if (news.mainCanvas.currentPage != news.exitScreen)
                news.showAlertThenExit(AppConfig.getString("err.info"), AppConfig.getString("msg.no_content"), AlertType.INFO, false);
    }
}
