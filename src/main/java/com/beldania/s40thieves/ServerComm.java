/*
 * Fetches missing game lists from the game server on a background thread and reports the outcome
 * to a listener on the UI thread. doInBackground requests each empty random list by difficulty,
 * and the daily game map when today has no entry, writing the results straight into the shared
 * GameData. That data is saved only when something was fetched and every list is present. While
 * the task runs, a second thread sets the progress bar to 30, 29 and so on, one step per second.
 * onPostExecute hands today's daily record to the listener when a new game was requested.
 */
package com.beldania.s40thieves;

import android.os.AsyncTask;
import android.util.JsonReader;
import android.view.View;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ServerComm extends AsyncTask<Boolean, Void, Boolean> {
   private GameData gameData;
   boolean newGameRequested;
   private OnNewGameAvailable listener;
   ProgressBar progressBar;

    public ServerComm(GameData data, OnNewGameAvailable listener, View lt_server_request) {
        this.gameData = data;
        this.listener = listener;
        progressBar = lt_server_request.findViewById(R.id.progressBar);
    }

    @Override
    protected Boolean doInBackground(Boolean... Params) {
        int num_req = 0;
        Object response;
        // The first parameter says whether the caller wants a new game handed back, and
        // onPostExecute reads it.
        newGameRequested = Params[0];
        Thread timer = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int secondsLeft = 30; secondsLeft > 0; secondsLeft--) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                    progressBar.setProgress(secondsLeft);
                }
            }
        });
        timer.start();

        if (gameData.randomEasyGamesB64.isEmpty()) {
            response = request("random", "EASY");
            if (response != null) {
                gameData.randomEasyGamesB64 = (ArrayList<String []>) response;
                num_req++;
            } else {
                // Without the easy list the task gives up at once and skips the other requests. A
                // failed medium or hard request is tolerated here but leaves the lists not ready.
                timer.interrupt();
                return false;
            }
        }


        if ( gameData.randomMediumGamesB64.isEmpty()) {
            response = request("random", "MEDIUM");
            if (response != null) {
                gameData.randomMediumGamesB64 = (ArrayList<String []>) response;
                num_req++;
            }
        }


        if ( gameData.randomHardGamesB64.isEmpty()) {
            response = request("random", "HARD");
            if (response != null) {
                gameData.randomHardGamesB64 = (ArrayList<String []>) response;
                num_req++;
            }
        }


        if (gameData.isDailyGameMapOutdated()) {
            response = request("dailygames");
            if (response != null) {
                HashMap<Date, String []> serverDailyGameMap = (HashMap<Date, String []>) response;
                // Server records leave their third slot empty, so for dates already known locally
                // that slot is carried over from the old map before the server map replaces it.
                for (HashMap.Entry<Date, String []> entry : serverDailyGameMap.entrySet()) {
                    if (gameData.dailyGameMap.containsKey(entry.getKey())) {
                        String [] data = entry.getValue();
                        data[2] = gameData.dailyGameMap.get(entry.getKey())[2];
                        entry.setValue(data);
                    }
                }
                gameData.dailyGameMap = serverDailyGameMap;
                num_req++;
            }
        }

        System.out.println("Server communication finished, " + num_req + " game lists updated");
        boolean ready = gameData.containsAllGameLists();
        // Saving is skipped when nothing was fetched and when some list is still missing, so a
        // partial update stays in memory only.
        if (num_req > 0 && ready)
            gameData.updateGameData();
        // Stops the countdown thread, which would otherwise keep running for up to 30 seconds.
        timer.interrupt();
        return ready;
    }

    /**
     * Makes one GET request and parses the JSON body by the kind named in the first parameter,
     * returning a list of string pairs, a one-element list or a date-keyed map. It returns null on
     * a non-OK status, on an unknown kind, or when an exception is thrown before parsing finishes.
     */
    private Object request(String ...Params) {
        URL url; InputStream inputStream = null;
        Object response = null;
        HttpURLConnection urlConnection = null;

        try {
            // An optional second parameter is appended after an ampersand, so request("random",
            // "EASY") asks for <base>/fortythieves/random/<uuid>&EASY. The base comes from the
            // fortythieves.server system property or from the built-in default.
            url = new URL(System.getProperty("fortythieves.server", "http://game-server.example:8080") + "/fortythieves/" + Params[0] + "/" + gameData.uuid + (Params.length > 1 ? "&" + Params[1] : ""));
            System.out.println("Requesting " + url);
            urlConnection = (HttpURLConnection) url.openConnection();
            // 30000 ms bounds only the connect step; no read timeout is set here.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setRequestProperty("User-Agent", "fortythieves");
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                urlConnection.disconnect();
                return null;
            }

            inputStream = urlConnection.getInputStream();
            InputStreamReader isReader = new InputStreamReader(inputStream, "UTF-8");
            JsonReader jReader = new JsonReader(isReader);

            switch (Params[0]) {
                case "random":
                    ArrayList<String []> randomGames = new ArrayList<>();
                    jReader.beginArray();
                    while (jReader.hasNext()) {
                        jReader.beginObject();
                        // Field names are skipped, so each object's two values are taken by
                        // position.
                        String[] data = new String[2];
                        jReader.nextName(); data[0] = jReader.nextString();
                        jReader.nextName(); data[1] = jReader.nextString();
                        jReader.endObject();
                        randomGames.add(data);
                    }
                    jReader.endArray();
                    response = randomGames;
                    break;
                case "gameofday":
                    ArrayList<String []> dailyGame = new ArrayList<>();
                    jReader.beginObject();
                    String [] data = new String[2];
                    jReader.nextName(); data[0] = jReader.nextString();
                    jReader.nextName(); data[1] = jReader.nextString();
                    jReader.endObject();
                    dailyGame.add(data);
                    response = dailyGame;
                    break;
                case "dailygames":
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    HashMap<Date, String []> dailyGames = new HashMap<>();
                    jReader.beginArray();
                    while (jReader.hasNext()) {
                        jReader.beginObject();
                        // The second field is the date used as the key and is not stored. The
                        // third field goes into slot 1, and slot 2 stays null until doInBackground
                        // carries over a local value.
                        String [] record = new String[3];
                        jReader.nextName(); record[0] = jReader.nextString();
                        jReader.nextName();
                        Date aDate = dateFormat.parse(jReader.nextString());
                        jReader.nextName(); record[1] = jReader.nextString();
                        jReader.endObject();
                        dailyGames.put(aDate, record);
                    }
                    jReader.endArray();
                    response = dailyGames;
                    break;
            }

            jReader.close();
            urlConnection.disconnect();
            System.out.println("Request complete");

        } catch (Exception e) {
            e.printStackTrace();
            if (urlConnection != null)
                urlConnection.disconnect();
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(Boolean gameListsReady) {
        // A requested new game is today's game of the day, keyed by today's date at midnight
        Date now = new Date();
        // The listener receives null when no new game was requested, and always receives the
        // shuffle ordering.
        if (gameListsReady)
            listener.onSuccess(newGameRequested ? gameData.dailyGameMap.get(new Date(now.getYear(), now.getMonth(), now.getDate())) : null, MainActivity.SuitOrdering.SHUFFLE);
        else
            listener.onFailure();
    }
}
