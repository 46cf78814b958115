/*
 * Loads name-to-UUID rows from usermap.csv in the plugin data folder into the plugin's user map,
 * on a proxy async task, and records success in a static flag. The constructor schedules the
 * instance itself, and run waits one second before reading. CsvFileWriter checks isLoaded before
 * it overwrites the same file, so the flag keeps a save from replacing the file before its rows
 * were read in.
 */
package me.meltalia.beasttokens.bungee.csv;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

import me.meltalia.beasttokens.bungee.BeastTokensBungee;

public class CsvFileReader implements Runnable{

    BeastTokensBungee pl;

    /**
     * Static, so it is shared by all instances; it is set only after a full read and is never
     * reset to false.
     */
    private static boolean loaded = false;

    public CsvFileReader(BeastTokensBungee pl) {
        this.pl = pl;
        // Scheduling from the constructor means creating the object is enough to start the load,
        // and the read runs off the caller's thread.
        pl.getProxy().getScheduler().runAsync(pl,this);
    }


    @Override
    public void run() {
        // An interrupt during the wait skips the read entirely, leaving loaded false.
        try {
            Thread.sleep(1000);
            readCsvFile();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    //Delimiter used in CSV file
    private final String COMMA_DELIMITER = ",";

    public void readCsvFile() {

        BufferedReader fileReader = null;

        try {
            String line = "";

            //Create the file reader
            fileReader = new BufferedReader(new FileReader(pl.getDataFolder()+"/usermap.csv"));

            //Read the file line by line

            while ((line = fileReader.readLine()) != null) {
                //Get all tokens available in line
                String[] user = line.split(COMMA_DELIMITER);
                // Each line is name,uuid, so "steve,<uuid>" yields the key "steve"; a line with
                // fewer than two fields or a malformed UUID throws, jumps to the catch and ends
                // the whole read, so later lines are not added and loaded stays false.
                UUID u = UUID.fromString(user[1]);
                pl.getUserMap().addUser(user[0].toLowerCase(), u);


            }
            // Reached only when every line parsed, which includes an empty file.
            loaded = true;
        }
        catch (Exception e) {
            pl.getLogger().warning("Error in CsvFileReader !!!");

            e.printStackTrace();
        }
        finally {
            try {
                fileReader.close();
            } catch (IOException e) {
                pl.getLogger().warning("Error while closing fileReader !!!");
                e.printStackTrace();
            }
        }
    }


}
