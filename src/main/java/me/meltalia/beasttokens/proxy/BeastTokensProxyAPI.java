/*
 * Exposes the loaded YAML config documents and a logger for proxy-side helpers such as SQLManager.
 */
package me.meltalia.beasttokens.proxy;

import dev.dejvokep.boostedyaml.YamlDocument;

import java.util.logging.Logger;

public interface BeastTokensProxyAPI {

    YamlDocument getConfig();

    YamlDocument getMessages();

    YamlDocument getCurrenciesConfig();

    Logger getLogger();

}
