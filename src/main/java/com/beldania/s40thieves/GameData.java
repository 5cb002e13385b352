/*
 * Keeps the game state persisted in game.data in the app's files directory: a version number, an
 * id, the daily game map and three lists of random games by difficulty. The constructor reads
 * these six objects with Java serialization. On any failure it starts fresh with a new random id
 * and writes that back at once. updateGameData writes the same six objects in the same order, and
 * the reads depend on that order.
 */
package com.beldania.s40thieves;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class GameData {
    Context context;
    int fileVersion;
    String uuid;
    HashMap<Date, String[]> dailyGameMap;
    ArrayList<String[]> randomEasyGamesB64;
    ArrayList<String[]> randomMediumGamesB64;
    ArrayList<String[]> randomHardGamesB64;

    public GameData(Context context) {
        this.context = context;

        File file = new File(context.getFilesDir(),"game.data");
        try (FileInputStream fileStream = new FileInputStream(file);
             ObjectInput input = new ObjectInputStream(fileStream)) {

            // The version was written as a boxed Integer, so the cast unboxes it.
            fileVersion = (int) input.readObject();
            uuid = (String) input.readObject();
            dailyGameMap = new HashMap<>( (HashMap<Date,String[]>) input.readObject());
            randomEasyGamesB64 = (ArrayList<String[]>) input.readObject();
            randomMediumGamesB64 = (ArrayList<String[]>) input.readObject();
            randomHardGamesB64 = (ArrayList<String[]>) input.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            fileVersion = 1;
            uuid = UUID.randomUUID().toString();
            dailyGameMap = new HashMap<>();
            randomEasyGamesB64 = new ArrayList<>();
            randomMediumGamesB64 = new ArrayList<>();
            randomHardGamesB64 = new ArrayList<>();
            // Saving at once keeps the new id the same on later launches.
            updateGameData();
        }
    }

    void updateGameData() {
        File file = new File(context.getFilesDir(),"game.data");
        try (FileOutputStream fileStream = new FileOutputStream(file);
             ObjectOutput output = new  ObjectOutputStream(fileStream)) {
            output.writeObject(fileVersion);
            output.writeObject(uuid);
            output.writeObject(dailyGameMap);
            output.writeObject(randomEasyGamesB64);
            output.writeObject(randomMediumGamesB64);
            output.writeObject(randomHardGamesB64);
            System.out.println("Game data successfully updated");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isDailyGameMapOutdated() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Daily keys are dates at local midnight, so today is matched only after the time fields
        // are zeroed.
        return !dailyGameMap.containsKey(calendar.getTime());
    }

    public boolean containsAllGameLists() {
        return !isDailyGameMapOutdated() && !randomEasyGamesB64.isEmpty() && !randomMediumGamesB64.isEmpty() && !randomHardGamesB64.isEmpty();
    }
}
