// Stand-in for the Velocity API: a command whose arguments are the words after its name.
package com.velocitypowered.api.command;

public interface SimpleCommand extends InvocableCommand<SimpleCommand.Invocation> {

    /**
     * arguments() are the words after the command name, split on single spaces.
     */
    interface Invocation extends CommandInvocation<String[]> {
    }
}
