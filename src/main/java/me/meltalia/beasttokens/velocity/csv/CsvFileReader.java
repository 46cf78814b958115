/*
 * Loads name,uuid lines from usermap.csv in the plugin data directory into the plugin's user map,
 * as a one-off task scheduled on the proxy from the constructor. A static flag records that a read
 * finished without error; CsvFileWriter will not write the file until it is set.
 */
package me.meltalia.beasttokens.velocity.csv;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

import me.meltalia.beasttokens.velocity.BeastTokensVelocity;

public class CsvFileReader implements Runnable {

    BeastTokensVelocity pl;

    /**
     * Static, so it is shared by every reader and stays true once any read completes.
     */
    private static boolean loaded = false;

    //CSV file delimiter
    private final String COMMA_DELIMITER = ",";

    public CsvFileReader(BeastTokensVelocity pl) {
        this.pl = pl;

        pl.getProxy().getScheduler()
                .buildTask(pl, this).schedule();
    }

    @Override
    public void run() {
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

    public void readCsvFile() {
        BufferedReader fileReader = null;
        try {
            //Create the file reader
            String line = "";
            fileReader = new BufferedReader(new FileReader(pl.getDataDirectory() + "/usermap.csv"));

            //Read the CSV file from first to last line
            while ((line = fileReader.readLine()) != null) {
                //Get all tokens available in line
                String[] user = line.split(COMMA_DELIMITER);
                // Each line must be name,uuid; a line without a second field or with a malformed
                // UUID throws, stopping the read with earlier lines already added and loaded left
                // false.
                UUID u = UUID.fromString(user[1]);
                pl.getUserMap().addUser(user[0].toLowerCase(), u);
            }

            loaded = true;

        } catch (Exception e) {
            pl.getLogger().warning("Error in CsvFileReader !!!");
            e.printStackTrace();
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) {
                pl.getLogger().warning("Error while closing fileReader !!!");
                e.printStackTrace();
            }
        }
    }

}
