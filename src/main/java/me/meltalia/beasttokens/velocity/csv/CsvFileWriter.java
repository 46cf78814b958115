/*
 * Saves the user map back to usermap.csv as lowercase name,uuid lines, repeating every 600 seconds
 * on the proxy scheduler and on demand through UserMap.save. Each run first makes sure the file
 * exists, then rewrites it completely. Writing is skipped while a previous write is in progress
 * and until CsvFileReader has finished loading, which keeps an empty map from replacing the stored
 * data.
 */
package me.meltalia.beasttokens.velocity.csv;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.TimeUnit;

import me.meltalia.beasttokens.velocity.BeastTokensVelocity;

public class CsvFileWriter implements Runnable {

    private BeastTokensVelocity pl;

    private File file;

    //CSV file delimiter
    private final String COMMA_DELIMITER = ",";
    private final String NEW_LINE_SEPARATOR = "\n";

    /**
     * Set for the duration of a write so a concurrent call to writeCsvFile returns early.
     */
    private boolean saving = false;

    public CsvFileWriter(BeastTokensVelocity pl) {
        this.pl = pl;
        createCsvFile();

        pl.getProxy().getScheduler()
                .buildTask(pl, this).repeat(600, TimeUnit.SECONDS).schedule();
    }

    public void createCsvFile() {
        file = new File(pl.getDataDirectory() + "/usermap.csv");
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

        if (saving) return;
        if (!CsvFileReader.isLoaded()) return;

        try {

            // FileWriter truncates the file on open, so the loop below must write every entry.
            fileWriter = new FileWriter(pl.getDataDirectory() + "/usermap.csv");
            saving = true;

            for (String s : pl.getUserMap().getUserList().keySet()) {
                fileWriter.append(s.toLowerCase());
                fileWriter.append(COMMA_DELIMITER);
                // Keys include the two placeholder entries added by UserMap's constructor, so they
                // are written to the file as well.
                fileWriter.append("" + pl.getUserMap().getUUID(s));
                fileWriter.append(NEW_LINE_SEPARATOR);
            }

            saving = false;


        } catch (Exception e) {
            pl.getLogger().warning("Error in CsvFileWriter !!!");
            saving = false;
            e.printStackTrace();
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.flush();
                    fileWriter.close();
                }
                saving = false;
            } catch (IOException e) {
                pl.getLogger().warning("Error while flushing/closing fileWriter !!!");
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
