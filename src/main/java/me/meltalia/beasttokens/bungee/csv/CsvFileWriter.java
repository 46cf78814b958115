/*
 * Rewrites usermap.csv from the plugin's user map, one lowercase name and UUID per line. The
 * constructor makes sure the file exists, then schedules run to fire 600 seconds later and every
 * 600 seconds after that; run recreates a missing file before writing. A write is skipped while
 * another is flagged as in progress, or until CsvFileReader reports a completed load.
 */
package me.meltalia.beasttokens.bungee.csv;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;

import me.meltalia.beasttokens.bungee.BeastTokensBungee;

public class CsvFileWriter implements Runnable{

    private BeastTokensBungee pl;

    private File file;

    //Delimiter used in CSV file
    private final String COMMA_DELIMITER = ",";
    private final String NEW_LINE_SEPARATOR = "\n";

    /**
     * Set while a write is under way so an overlapping save call returns early; the catch and
     * finally blocks both reset it.
     */
    private boolean saving = false;

    public CsvFileWriter(BeastTokensBungee pl) {
        this.pl = pl;

        createCsvFile();
        pl.getProxy().getScheduler().schedule(pl, this, 600, 600, TimeUnit.SECONDS);
    }

    public void createCsvFile() {
        file = new File(pl.getDataFolder()+"/usermap.csv");
        // Only creates an empty file when absent; existing content is kept.
        boolean exists = file.exists();
        if (!exists) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void writeCsvFile() {
        OutputStreamWriter fileWriter = null;
        if (saving) {
            return;
        }
        // The FileWriter below truncates the file, so writing before the load finishes would
        // replace stored rows with only what is in memory.
        if (!CsvFileReader.isLoaded()) {
            return;
        }

        try {
            fileWriter = new FileWriter(pl.getDataFolder()+"/usermap.csv");
            saving = true;

            // Keys include "*" and "**" seeded by UserMap, so those rows are written too.
            for (String s : pl.getUserMap().getUserList().keySet()) {

                fileWriter.append(s.toLowerCase());
                fileWriter.append(COMMA_DELIMITER);
                // Each row has the name,uuid layout that CsvFileReader splits on the comma.
                fileWriter.append(""+pl.getUserMap().getUUID(s));
                fileWriter.append(NEW_LINE_SEPARATOR);
            }
            saving = false;
        }
        catch (Exception e) {
            pl.getProxy().getLogger().warning("Error in CsvFileWriter !!!");
            saving = false;
            e.printStackTrace();
        }
        finally {
            try {
                fileWriter.flush();
                fileWriter.close();
                saving = false;
            }
            catch (IOException e) {
                pl.getProxy().getLogger().warning("Error while flushing/closing fileWriter !!!");
                e.printStackTrace();
                saving = false;
            }
        }
    }


    @Override
    public void run() {
        createCsvFile();
        writeCsvFile();
    }
}
