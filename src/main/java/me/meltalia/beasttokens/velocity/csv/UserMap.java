/*
 * Keeps a two-way, case-insensitive mapping between player names and UUIDs in concurrent maps,
 * filled from usermap.csv by a CsvFileReader and saved back by a CsvFileWriter, both started when
 * the map is built. Names are stored lowercase and lookups lowercase their argument, so Steve and
 * steve hit the same entry.
 */
package me.meltalia.beasttokens.velocity.csv;

import com.velocitypowered.api.proxy.Player;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.meltalia.beasttokens.velocity.BeastTokensVelocity;

public class UserMap {

    ConcurrentHashMap<String, UUID> uuidList;

    ConcurrentHashMap<UUID, String> nameList;

    BeastTokensVelocity pl;

    CsvFileWriter csvFileWriter;

    public UserMap(BeastTokensVelocity pl) {
        this.pl = pl;
        uuidList = new ConcurrentHashMap<>();
        nameList = new ConcurrentHashMap<>();
        // These placeholder names get fresh random UUIDs on every start and are only in uuidList,
        // so getName cannot resolve them back.
        uuidList.put("*", UUID.randomUUID());
        uuidList.put("**", UUID.randomUUID());
        new CsvFileReader(pl);
        csvFileWriter = new CsvFileWriter(pl);
    }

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
        nameList.put(id, name.toLowerCase());
    }

    public boolean isExists(Player p) {
        return uuidList.containsKey(p.getUsername().toLowerCase());
    }

    public boolean isExists(String name) {
        return uuidList.containsKey(name.toLowerCase());
    }

    public void save() {
        csvFileWriter.writeCsvFile();
    }

}
