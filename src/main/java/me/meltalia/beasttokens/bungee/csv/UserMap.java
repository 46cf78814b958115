/*
 * Holds two-way lookups between lowercase player names and UUIDs in concurrent maps and starts CSV
 * persistence for them. Construction seeds two keys, starts the async CsvFileReader load that
 * fills the maps through addUser, and creates the CsvFileWriter behind save and the periodic
 * write. Lookups lowercase their input, so names match regardless of case.
 */
package me.meltalia.beasttokens.bungee.csv;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.meltalia.beasttokens.bungee.BeastTokensBungee;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class UserMap {

    ConcurrentHashMap<String,UUID> uuidList;
    ConcurrentHashMap<UUID,String> nameList;
    BeastTokensBungee pl;

    CsvFileWriter csvFileWriter;

    public UserMap(BeastTokensBungee pl) {
        this.pl = pl;
        uuidList = new ConcurrentHashMap<>();
        nameList = new ConcurrentHashMap<>();
        // These keys get fresh random UUIDs each start and have no nameList entries.
        uuidList.put("*", UUID.randomUUID());
        uuidList.put("**", UUID.randomUUID());
        new CsvFileReader(pl);
        csvFileWriter = new CsvFileWriter(pl);
    }

    /**
     * Returns the live map, which CsvFileWriter iterates to build the file.
     */
    public ConcurrentHashMap<String, UUID> getUserList() {
        return uuidList;
    }

    public UUID getUUID(String name) {
        return uuidList.get(name.toLowerCase());
    }

    public String getName(UUID id) {
        return nameList.get(id);
    }

    public void addUser(String name, UUID id) {
        uuidList.put(name.toLowerCase(), id);
        // Re-adding a name with a new UUID replaces its uuidList entry, but the old UUID keeps its
        // nameList entry.
        nameList.put(id,name.toLowerCase());
    }

    public boolean isExists(ProxiedPlayer p) {
        return uuidList.containsKey(p.getName().toLowerCase());
    }

    public boolean isExists(String name) {
        return uuidList.containsKey(name.toLowerCase());
    }

    public void save() {
        csvFileWriter.writeCsvFile();
    }
}
