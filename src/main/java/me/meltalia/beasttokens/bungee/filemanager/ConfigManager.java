/*
 * Keeps a YAML file copied from the plugin's bundled resources in the data folder, loads it, and
 * replaces it when the bundled copy has a higher ConfigVersion. The constructor runs
 * saveDefaultConfig, which creates the folder, copies the resource if the file is absent, loads it
 * and then calls configUpdate. configUpdate renames an outdated file to a timestamped backup and
 * calls saveDefaultConfig again so the fresh copy is loaded, broadcasting the outcome on the
 * proxy. saveConfig writes the in-memory configuration back to the same file.
 */
package me.meltalia.beasttokens.bungee.filemanager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.meltalia.beasttokens.bungee.BeastTokensBungee;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class ConfigManager {

    private BeastTokensBungee pl;
    private Configuration configuration;
    private String config;

    public ConfigManager(BeastTokensBungee pl, String config) {
        this.pl = pl;
        this.config = config;
        saveDefaultConfig();
    }

    private void saveDefaultConfig() {
       if (!pl.getDataFolder().exists()) {
           pl.getDataFolder().mkdir();
       }

       File file = new File(pl.getDataFolder(), config);
        // An existing file is not overwritten here; configUpdate moves an outdated one aside
        // first.
        if (!file.exists()) {
            try (InputStream in = pl.getResourceAsStream(config)) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

       try {
           configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(pl.getDataFolder(), config));
       } catch (IOException e) {
           e.printStackTrace();
       }
       // configUpdate may call back into this method; the recursion ends once the freshly copied
       // file carries the bundled version.
       configUpdate();
    }

    /**
     * Changes made through getConfig reach the file only after this call.
     */
    public void saveConfig() {
        try {
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration,new File(pl.getDataFolder(), config));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Configuration getConfig() {
        return configuration;
    }

    private void configUpdate() {
        double version = configuration.getDouble("ConfigVersion");

        if (version < ConfigurationProvider.getProvider(YamlConfiguration.class).load(pl.getResourceAsStream(config)).getDouble("ConfigVersion")) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd-HH.mm.ss");
            Date date = new Date();

            File file = new File(pl.getDataFolder(),config);

            // For example "config.yml" becomes "config_" plus the formatted timestamp plus
            // "_old.yml", so the old settings stay beside the new file.
            boolean isRenamed = file.renameTo(new File(pl.getDataFolder(), config.replace(".yml", "")+"_"+dateFormat.format(date)+"_old.yml"));

            if(isRenamed){
                //Successfully renamed
                saveDefaultConfig();
                // Runs after saveDefaultConfig, so configuration already holds the bundled copy,
                // while version still holds the old value for the message.
                pl.getProxy().broadcast(ChatColor.translateAlternateColorCodes('&',"&7[&4Beast&bTokensBungee&7] &4Old "+ config +" "+ version +" has been replaced with new version!"));
            }else{
                // When the rename fails, the outdated file stays loaded and in use.
                pl.getProxy().broadcast(ChatColor.translateAlternateColorCodes('&',"&7[&4Beast&bTokensBungee&7] &4Server has failed to replace old version of "+ config +" please contact author PluginDev!"));
            }

        }
    }


}
