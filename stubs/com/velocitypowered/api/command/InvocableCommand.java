// Stand-in for the Velocity API: a command that is run with an invocation. Generic as in the real API (see CommandInvocation).
package com.velocitypowered.api.command;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface InvocableCommand<I extends CommandInvocation<?>> extends Command {

    void execute(I invocation);

    default List<String> suggest(I invocation) {
        return List.of();
    }

    default CompletableFuture<List<String>> suggestAsync(I invocation) {
        return CompletableFuture.completedFuture(suggest(invocation));
    }

    /**
     * Asked before execute and before suggestions; a refused source does not run the command.
     */
    default boolean hasPermission(I invocation) {
        return true;
    }
}
